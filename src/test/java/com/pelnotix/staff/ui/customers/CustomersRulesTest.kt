/*
 * Checks the customers view model's paging against the in-process server, and checks the pure text
 * helpers. The paging test fills the staff user's list past one page, changes the order between
 * pages and expects no duplicate rows. The other test calls customersErrorText and
 * customersStatusLine directly.
 */
package com.pelnotix.staff.ui.customers

import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.Customer
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Conv

/** The customers list's paging, error texts and status line. */
@RunWith(RobolectricTestRunner::class)
class CustomersRulesTest : StandInTest() {

    @Test fun aSecondPageSkipsRowsAlreadyShown() {
        // total counts every customer of business 1 with staff 3, the 22 added plus the seeded
        // ones. It is the size the two pages together must reach.
        val total = synchronized(server.state) {
            repeat(22) {
                val c = stubs.Customer(server.state.nid(), 1, 3).apply { name = "Walk-in $it" }
                server.state.customers[c.id] = c
            }
            server.state.customers.values.count { it.businessId == 1L && it.staffId == 3L }
        }
        signIn(STAFF, password(STAFF))
        val vm = CustomersViewModel(app)
        waitFor { !vm.state.value.loading }
        // The first page holds 20 rows, fewer than total, so hasMore is true.
        assertEquals(20, vm.state.value.items.size)
        assertTrue(vm.state.value.hasMore)

        // A customer who just wrote goes to the top: every row moves one down, so the second page
        // starts with the last row of the first.
        synchronized(server.state) {
            val c = stubs.Customer(server.state.nid(), 1, 3).apply { name = "New writer" }
            server.state.customers[c.id] = c
            val conv = Conv(server.state.nid(), c.id, 3)
            server.state.convs[conv.id] = conv
        }
        vm.loadMore()
        waitFor { vm.state.value.page == 2 && !vm.state.value.loadingMore }
        val ids = vm.state.value.items.map { it.customer.id }
        // The second page repeats the last row of the first. Matching the list size to total and
        // to the distinct-id count shows that row was kept once, not twice.
        assertEquals(total, ids.size)
        assertEquals(ids.size, ids.toSet().size)
        // Every row is in after page 2, so no third page is offered.
        assertFalse(vm.state.value.hasMore)
    }

    @Test fun errorTextsAndTheStatusLine() {
        assertEquals("Customer not found.", customersErrorText(ApiException(404, "Customer not found."), "Could not save."))
        // A blank message counts as no message, and the fallback is used.
        assertEquals("Could not save.", customersErrorText(ApiException(500, " "), "Could not save."))
        // Any exception that is not an ApiException gives the fallback.
        assertEquals("Could not save.", customersErrorText(IOException("reset"), "Could not save."))

        val c = Customer(
            1, "u", "Ali", null, "Ali", "PK", "Pakistan", null, false, online = false,
            lastSeenAt = null, blocked = false, note = null, staffId = 3,
        )
        // Offline with no last-seen time, the line is the escaped prefix, a space and the country
        // name.
        assertEquals("\uD83C\uDDF5\uD83C\uDDF0 Pakistan", c.customersStatusLine())
        // Online wins over a last-seen time; without a country only the status is left.
        assertEquals("Online", c.copy(countryCode = null, countryName = null, online = true, lastSeenAt = "2020-01-01T00:00:00Z").customersStatusLine())
        // With no country, not online and no last-seen time, the line is empty.
        assertEquals("", c.copy(countryCode = null, countryName = null).customersStatusLine())
    }
}
