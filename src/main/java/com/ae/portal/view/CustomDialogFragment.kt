package com.ae.portal.view

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.coroutineScope
import com.ae.portal.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

open class CustomDialogFragment : DialogFragment() {

    /**
     * Hides both system bars in sticky immersive mode; the visibility listener below reuses these
     * same bits.
     */
    val flags = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
    lateinit var mContext: Context
    lateinit var mActivity: FragmentActivity
    lateinit var mFragmentManager: FragmentManager
    var mCallback: CustomDialogCallback? = null
    var mLayoutId: Int = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no dialog or window, the immersive setup is skipped entirely.
        val win: Window = dialog?.window?:return
        val view = win.decorView
        view.systemUiVisibility = flags
        win.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // Not focusable only until it shows, so the bars stay hidden; then it takes focus and keys.
        dialog?.setOnShowListener { win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) }
        // Re-apply the immersive flags whenever the system bars come back
        view.setOnSystemUiVisibilityChangeListener {
            // Only a cleared FULLSCREEN bit triggers the reapply; other visibility changes are
            // left alone.
            if ((it and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                view.systemUiVisibility = flags
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // If activity is null here, mActivity and mFragmentManager stay uninitialized and reading
        // them throws.
        activity?.let {
            mActivity = it
            mFragmentManager = it.supportFragmentManager
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Dialog_Fullscreen)
        // Recreated by the system, it has no layout id or callback: it closes before its view is made.
        if (mCallback == null && savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // mLayoutId must hold a real layout resource before the view is created.
        return inflater.inflate(mLayoutId, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cleared before super, so a later re-show of this instance never calls onGetView.
        mCallback = null
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mCallback?.onGetView(view, this)
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        // A fragment already registered under this tag makes the call a no-op.
        if (manager.findFragmentByTag(tag) != null) return
        manager.run {
            // lifecycle resolves to this fragment's own, since FragmentManager has none. The
            // explicit SupervisorJob replaces the scope's job, so that lifecycle cannot cancel the
            // show. On the main thread it runs at once, so the dialog is added when this returns.
            lifecycle.coroutineScope.launch(
                Dispatchers.Main.immediate + SupervisorJob()
            ) {
                super@CustomDialogFragment.showNow(manager, tag)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }

    companion object {

        fun newInstance(layoutId: Int, callback: CustomDialogCallback): CustomDialogFragment {
            // Values live in fields, not arguments, so only this instance carries them.
            return CustomDialogFragment().apply {
                mCallback = callback
                mLayoutId = layoutId
            }
        }

    }

    interface CustomDialogCallback {
        fun onGetView(view: View, dialogFragment: CustomDialogFragment)
    }

}
