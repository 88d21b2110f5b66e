/*
 * Makes a set of radio buttons act as one group with at most one checked, and keeps that button's
 * position in checkedIndex. Each button's tag holds its index, which the click listener uses to
 * uncheck the button that was checked before.
 */
package com.valsara.healthcard.activity.param

import android.widget.RadioButton

internal class RadioButtonGroup(val buttons: Array<RadioButton>) {

    var checkedIndex = -1
        private set


    init {
        for ((i, button) in buttons.withIndex()) {
            button.tag = i
            // If several buttons start checked, the first one wins: all are unchecked here, and
            // only that one is checked again after the loop.
            if (checkedIndex < 0 && button.isChecked) checkedIndex = i
            button.isChecked = false
            button.setOnClickListener { view ->
                view as RadioButton
                if (view.isChecked) {
                    if (checkedIndex >= 0 && checkedIndex != view.tag) buttons[checkedIndex].isChecked = false
                    checkedIndex = view.tag as Int
                }
            }
        }

        if (checkedIndex >= 0) buttons[checkedIndex].isChecked = true
    }


    fun selectIndex(selectedIndex: Int) {
        if (checkedIndex == selectedIndex)  return
        if (checkedIndex >= 0) buttons[checkedIndex].isChecked = false
        checkedIndex = selectedIndex
        buttons[selectedIndex].isChecked = true
    }
}
