/*
 * Supplies the static loading screen, inflating it from its layout without attaching it to the
 * container.
 */
package me.zalbevex.solitaire

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class LoadingFragment : Fragment() {
	public override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
		return inflater.inflate(R.layout.loading_screen, group, false)
	}
}
