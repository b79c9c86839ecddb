/*
 * Builds the authorization value as the token type, a space, then the access token.
 */
package me.jalnerel.jalnerel.models

fun User.authorizationToken(): String {
    return this.tokenType + " " + this.accessToken
}
