/*
 * Two security classes for a companion endpoint: protected or explicit local.
 */
package com.norverio.companion.core

enum class CompanionEndpointSecurityClass {
  PROTECTED,
  EXPLICIT_LOCAL
}
