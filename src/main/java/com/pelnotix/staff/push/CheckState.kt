/*
 * Lists the four states a CheckResult can report.
 */
package com.pelnotix.staff.push

enum class CheckState { OK, WARN, FAIL, INFO }
