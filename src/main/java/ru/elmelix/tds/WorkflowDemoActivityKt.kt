/*
 * Inserts a tappable banner as the second child of the activity's root layout; each tap flips
 * `model.online` and relabels the banner.
 */
@file:JvmName("WorkflowDemoActivityKt")

package ru.elmelix.tds

import android.app.Activity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

internal fun demoBanner(activity: Activity, model: DemoWarehouse) = TextView(activity).apply {
    text = "УЧЕБНЫЙ РЕЖИМ · сеть: вкл · нажмите для офлайна"
    textSize = 11f
    setTextColor(activity.getColor(R.color.tds_warning))
    setPadding(24, 8, 24, 8)
    setOnClickListener {
        model.online = !model.online
        text = "УЧЕБНЫЙ РЕЖИМ · сеть: ${if (model.online) "вкл" else "выкл"}"
        ScanFeedback.focus(activity)
    }
}.let { (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout).addView(it, 1) }
