/*
 * Names the two choices, logging in or registering, for authentication.
 */
package com.fenrenor.app.ui

enum class AuthMode {
    Login,
    Register,
}
