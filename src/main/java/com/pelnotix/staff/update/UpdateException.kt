/*
 * Exception carrying a human-readable message for failed update steps.
 */
package com.pelnotix.staff.update

class UpdateException(message: String) : Exception(message)
