package com.pelnotix.staff.ui.owner
