package com.norverio.appwebview

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AppWebViewModule : Module() {
    override fun definition() = ModuleDefinition {
        // JavaScript looks the module up by this name, so renaming it breaks that lookup.
        Name("AppWebView")

        View(AppWebView::class) {
            // Defines a setter for the `page` prop.
            Prop("page") { view: AppWebView, input: String -> view.page = input }
            // Defines a setter for the `connect` prop.
            Prop("connect") { view: AppWebView, hosts: List<String> -> view.connect = hosts }
            // Defines a setter for the `resources` prop.
            Prop("resources") { view: AppWebView, hosts: List<String> -> view.resources = hosts }
            // Defines a setter for the `inspectable` prop.
            Prop("inspectable") { view: AppWebView, value: Boolean -> view.inspectable = value }

            // Runs after each batch of prop setters has been applied, so startIfReady sees page,
            // connect and resources from one update together rather than acting on a partly set
            // view.
            OnViewDidUpdateProps { view: AppWebView -> view.startIfReady() }

            // Runs when the view is removed, so its teardown happens here.
            OnViewDestroys { view: AppWebView -> view.destroy() }

            // Create an AsyncFunction that takes a message to send to the webview.
            AsyncFunction("deliver") { view: AppWebView, value: String -> view.deliver(value) }
                .runOnQueue(Queues.MAIN)

            // Defines events that the view can send to JavaScript.
            Events("onPageMessage", "onPageLoad", "onRefused", "onFail", "onTouchDown")
        }
    }
}
