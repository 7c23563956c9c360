/*
 * Shows a bottom sheet list for one of several picker kinds, chosen by an integer view type, and
 * reports the tapped row to a callback the caller sets. newInstance packs the view type, an
 * optional selected-index string and a list into the arguments. onViewCreated reads them back and
 * builds a TrackAdapter over the list. A click passes the item, its position and the view type to
 * the callback, then dismisses. setActionCallBack must be called before a tap, and onDestroyView
 * clears the binding, adapter and callback.
 */
package app.offline.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralronia.aegis.R
import com.ralronia.aegis.databinding.BottomSheetTrackBinding
import com.ralronia.aegis.databinding.TrackItemBinding
import app.media.Chapter
import app.playback.util.PlaybackUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class TrackSelectionDialog : BottomSheetDialogFragment() {
    private var _binding: BottomSheetTrackBinding? = null
    /**
     * Valid only from onCreateView until onDestroyView clears _binding. Reading it outside that span throws.
     */
    private val binding get() = _binding!!
    /**
     * Picker kind read from the arguments: 1 is speeds, 3 is tracks, 2 is chapters, and 4 and 5
     * are setting keys. Any other value leaves rows unbound.
     */
    private var viewType: Int? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Optional index, held as a string, of the entry to mark as selected in the speed and track
     * lists. When it is null, no row's icon visibility is set.
     */
    private var args: String? = null
    private var callback: ValueCallback? = null
    /**
     * The onClick lookup reads this outer field. The adapter holds its own reference to the same
     * list.
     */
    private var items: ArrayList<*>? = null

    companion object {
        fun newInstance(viewType: Int, args: String?, list: ArrayList<*>): TrackSelectionDialog {
            val fragment = TrackSelectionDialog()
            val bundle = Bundle()
            bundle.putInt("view_type", viewType)
            bundle.putString("args", args)
            bundle.putSerializable("list", list)
            fragment.arguments = bundle
            return fragment
        }
    }
    @Override
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = BottomSheetTrackBinding.inflate(inflater, container, false)
        // The sheet content takes the layout direction of the dialog window's decor view.
        // requireDialog throws if the fragment has no dialog.
        val window = requireDialog().window
        val decorView = window!!.decorView
        val direction = decorView.layoutDirection

        binding.root.setBackgroundResource(R.drawable.bottom_sheet_background)
        binding.root.layoutDirection = direction
        return binding.root
    }

    private inner class TrackViewHolder(binding: TrackItemBinding) :
            RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        val title: TextView = binding.textTitle
        val icon: ImageView = binding.icon

        @Override
        override fun onClick(v: View?) {
            // After onDestroyView the callback is null, so a click then only calls dismiss().
            callback?.accept(items?.get(bindingAdapterPosition), bindingAdapterPosition, viewType)
            dismiss()
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    private inner class TrackAdapter(private val items: ArrayList<*>?) :
            RecyclerView.Adapter<TrackViewHolder>() {
        @Override
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
            val b = TrackItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return TrackViewHolder(b)
        }

        @SuppressLint("RestrictedApi")
        @SuppressWarnings("unchecked")
        @Override
        override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
            when (viewType) {
                1 -> {
                    val speedList = (items as ArrayList<Float>)
                    // Checks whether the speed has a nonzero first decimal. 1.5 gives 15, and 15
                    // mod 10 is 5, so the row shows "1.5x". 2.0 gives 20, and 20 mod 10 is 0, so
                    // the row shows "2x".
                    val speed = speedList[position].times(10).toInt().mod(10) != 0
                    holder.title.text = if (speed) String.format(
                            "%sx",
                            speedList[position]
                    ) else String.format("%sx", speedList[position].toInt())
                    if (args == null) return
                    val argument = args?.toInt()
                    // Compares values, not positions, so every entry equal to the selected speed
                    // shows the icon. A non-numeric args string, or an index outside the list,
                    // throws.
                    holder.icon.visibility =
                            if (speedList[position] == speedList[argument!!]) View.VISIBLE else View.INVISIBLE
                }
                3 -> {
                    // Keeps only TrackHolder elements, while the row count comes from the whole
                    // list. The two line up only when the list holds nothing but TrackHolders.
                    val trackList = (items?.filterIsInstance<PlayerTrackControls.TrackHolder>() as ArrayList<PlayerTrackControls.TrackHolder>)
                    holder.title.text = trackList[position].toString()
                    if (args == null) return
                    val argument = args?.toInt()
                    holder.icon.visibility =
                            if (trackList[position] == trackList[argument!!]) View.VISIBLE else View.INVISIBLE
                }
                2 -> {
                    val bookmarkList = (items?.filterIsInstance<Chapter>() as ArrayList<Chapter>)
                    // The row reads as the title, a bullet, then the start time formatted by
                    // PlaybackUtils.
                    holder.title.text = String.format(
                            "%s \u2022 %s ",
                            bookmarkList[position].getTitle(),
                            PlaybackUtils.getTimeFromSeconds(bookmarkList[position].getStartTime())
                    )
                    holder.icon.setImageResource(R.drawable.ic_chapter)
                }
                4 -> {
                    // Quick and extra settings render alike: each string key maps to a label and
                    // an icon resource through PlaybackUtils.
                    val quickSettingList = (items?.filterIsInstance<String>() as ArrayList<String>)
                    holder.title.setText(
                            getString(PlaybackUtils.getSettingStringRes(
                                    quickSettingList[position]
                            ))
                    )
                    holder.icon.setImageResource(
                            PlaybackUtils.getSettingIconRes(
                                    quickSettingList[position]
                            )
                    )
                }
                5 -> {
                    val extraSettingList = (items?.filterIsInstance<String>() as ArrayList<String>)
                    holder.title.setText(
                            getString(PlaybackUtils.getSettingStringRes(
                                    extraSettingList[position]
                            ))
                    )
                    holder.icon.setImageResource(
                            PlaybackUtils.getSettingIconRes(
                                    extraSettingList[position]
                            )
                    )
                }
                else -> return
            }
        }

        override fun getItemCount(): Int {
            return items?.size ?: 0
        }

    }

    @Override
    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // An absent key reads as 0, which matches no view type, so rows stay unbound.
        viewType = this.arguments?.getInt("view_type")
        args = this.arguments?.getString("args")
        // newInstance always supplies the list. Without it, this cast of a null result throws.
        items = this.arguments?.getSerializable("list") as ArrayList<*>
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(this.context)
        recyclerView?.adapter = TrackAdapter(items)
    }

    @Override
    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    @Override
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme).apply {
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    fun setActionCallBack(actionCallBack: ValueCallback) {
        callback = actionCallBack
    }

    @SuppressLint("RestrictedApi")
    @Override
    override fun onStart() {
        super.onStart()
        // The sheet container is the fragment view's parent. Expanding it with skipCollapsed set
        // means a drag down hides the sheet rather than stopping half open.
        val bottomSheet = this.requireView().parent as View
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
    }

    @Override
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Detaching the adapter and dropping the callback stops the fragment from holding the
        // destroyed views or the caller.
        recyclerView?.adapter = null
        recyclerView = null
        callback = null
    }
}
