/*
 * An exception that carries a code string, also used as its message.
 */
package com.belmeza.messenger.organization

class OrganizationFailure(val code: String) : Exception(code)
