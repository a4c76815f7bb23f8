/*
 * Names five authentication modes: PIN login, password login, registration, forgotten password and
 * setup wizard.
 */
package com.zennero.app.model

// ============================================================
// DATA MODELS
// ============================================================

enum class AuthMode {
    LOGIN_PIN,
    LOGIN_PASSWORD,
    REGISTER,
    FORGOT_PASSWORD,
    SETUP_WIZARD,
}
