package com.pelnotix.staff.ui.security

// App-lock status: on, off, or unavailable until the phone has a screen lock.
enum class SecurityLockState { On, Off, NeedsScreenLock }
