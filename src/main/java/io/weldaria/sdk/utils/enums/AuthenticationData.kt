package io.weldaria.sdk.utils.enums

/** Passed through to the SDK's base; the install part reads nothing of it. */
class AuthenticationData
