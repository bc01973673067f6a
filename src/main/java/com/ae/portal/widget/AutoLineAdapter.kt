/*
 * Renders route entries as single text rows, each with its route number and measured speed, a
 * poor, best or good label, a current marker when it matches currentUrl, and optionally its
 * address. The best entry is worked out once, at construction.
 */
package com.ae.portal.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ae.portal.R
import com.ae.portal.datamodel.AutoLineData

/**
 * 自動線路選單
 * @property context Context
 * @property dataList List<AutoLineData>
 * @property currentUrl String
 * @property bestAutoLine AutoLineData?
 * @property isShowLineInfo Boolean
 * @constructor
 */
class AutoLineAdapter(
    private val context: Context,
    private var dataList: List<AutoLineData>,
    private val currentUrl: String
 ) : BaseAdapter() {

    /**
     * Lowest speed among entries above -1, first on ties; e.g. speeds -1, 120, 80 pick the 80
     * entry, and all -1 gives null.
     */
    private val bestAutoLine : AutoLineData? = dataList.filter{ it.speed > -1 }.minByOrNull { it.speed }

    var isShowLineInfo = false

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val textView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null, false) as TextView

        if(position < dataList.size) {
            val url = dataList[position].url
            val speed = dataList[position].speed

            textView.text = context.getString(
                R.string.route_profile,
                dataList[position].displayName.toInt(),
                "$speed"
            )
            textView.setTextColor(Color.DKGRAY)
            textView.append(" ")

            // Checked in order: an entry at 1000 or more is labelled poor even if it is the best,
            // so only a best entry under 1000 gets the best label.
            if(speed >= 1000) {
                textView.append(context.getString(R.string.route_poor))
            } else if (bestAutoLine?.url.contentEquals(url)) {
                textView.append(context.getString(R.string.route_best))
            } else if (speed < 1000) {
                textView.append(context.getString(R.string.route_good))
            }

            if(!TextUtils.isEmpty(currentUrl) && (url.startsWith(currentUrl) || currentUrl.startsWith(url))) {
                textView.setTextColor(Color.BLUE)
                textView.append(" ")
                textView.append(context.getString(R.string.route_current))
            }

            if(isShowLineInfo) {
                textView.append("\n")
                textView.append(url.replace("https://", "").trimIndent())
            }
        }
        return textView
    }

    override fun getItem(position: Int): AutoLineData {
        return dataList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return dataList.size
    }

}
