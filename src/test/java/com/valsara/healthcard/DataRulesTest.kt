/*
 * Checks the rules that the value and parameter stores keep: one value per parameter and date,
 * values read back in date order, negative or unsaved ids refused, and a parameter's colour or
 * icon picked by its type.
 */
package com.valsara.healthcard

import app.cache.store.dataStore
import app.cache.store.paramStore
import app.model.bean.DataRecord
import app.model.bean.ParamItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Before @After
    fun reset() = resetSingletons()

    @Test
    fun valuesAreKeptOncePerDateAndReadOldestFirst() {
        val store = dataStore(ParamFixture.ctx)
        val weight = ParamFixture.param(0, 0)
        val pain = ParamFixture.param(1, 0, weight.ownerId)
        store.add(70.0, 300L, weight.id)
        store.add(71.0, 100L, weight.id)
        // A second value for weight at date 300 is not kept: the read-back below still shows 70.0
        // for that date.
        store.add(99.0, 300L, weight.id)
        // The same date is accepted for another parameter, since the rule holds per parameter.
        store.add(5.0, 300L, pain.id)
        store.save(DataRecord(-1L, weight.id, 72.0, 200L))
        assertEquals(3, store.countByParam(weight.id))
        assertEquals(1, store.countByParam(pain.id))
        val ids = store.getIdsByParam(weight.id)
        // Ids come back sorted by date, not by insertion: dates 100, 200, 300 give 71.0, 72.0,
        // 70.0.
        assertEquals(listOf(71.0, 72.0, 70.0), ids.map { store.getById(it)!!.value })
        assertEquals(listOf(100L, 200L, 300L), ids.map { store.getById(it)!!.date })

        assertThrows(IllegalArgumentException::class.java) { store.getIdsByParam(-1L) }
        // Saving a record that already has an id is refused, and so is updating one whose id is
        // -1.
        assertThrows(IllegalArgumentException::class.java) { store.save(store.getById(ids[0])!!) }
        assertThrows(IllegalArgumentException::class.java) { store.update(DataRecord(-1L, weight.id, 1.0, 1L)) }
        assertThrows(IllegalArgumentException::class.java) { paramStore(ParamFixture.ctx).getIdsByTopic(-1L) }
        // None of the refused calls changed the stored values.
        assertEquals(3, store.countByParam(weight.id))
    }

    @Test
    fun parameterDecorationFollowsItsType() {
        val measure = ParamItem(1L, 1L, "Weight", 0, 4, true, "")
        // Index 4 gives decoColor5, so the colour names count from one while the index counts from
        // zero.
        assertEquals(R.color.decoColor5, measure.measureColor)
        assertEquals(R.drawable.ic_param_measure, measure.measureIcon)
        // A measure has no event icon, and below an event has no line colour; both throw instead
        // of falling back.
        assertThrows(IllegalArgumentException::class.java) { measure.eventIcon }
        val event = ParamItem(2L, 1L, "Pill", 1, 3, true, "")
        assertEquals(R.drawable.ic_deco_pill, event.eventIcon)
        assertEquals(R.drawable.ic_param_event, event.measureIcon)
        assertThrows(IllegalArgumentException::class.java) { event.measureColor }
    }
}
