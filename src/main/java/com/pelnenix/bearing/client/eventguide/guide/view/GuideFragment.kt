package com.pelnenix.bearing.client.eventguide.guide.view

import android.database.ContentObserver
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.Observable
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnenix.bearing.BR
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.util.db.CCContentObserver
import com.pelnenix.bearing.client.util.db.EventContentProvider

/** The guide tab (nx://guide): shows GuideViewModel's cards, reloaded each time the screen resumes and when the event's content changes. */
class GuideFragment : Fragment(), CCContentObserver.ContentObserverWrapper {
    private lateinit var viewModel: GuideViewModel
    private val adapter = CardsAdapter()
    private val contentObserver = CCContentObserver(this)
    private val cardsObserver = object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) = viewModel.loadCards()
    }

    private val callback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            if (sender === viewModel.cards) {
                adapter.cards = viewModel.cards.get().orEmpty()
                adapter.notifyDataSetChanged()
            } else {
                viewModel.cardChangedPositions.get()?.forEach { adapter.notifyItemChanged(it) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = ViewModelProvider(this)[GuideViewModel::class.java]
        val binding = DataBindingUtil.inflate<ViewDataBinding>(inflater, R.layout.nax_guide_layout, container, false)
        binding.setVariable(BR.viewModel, viewModel)
        binding.root.findViewById<RecyclerView>(R.id.guide_cards_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@GuideFragment.adapter
        }
        viewModel.cards.addOnPropertyChangedCallback(callback)
        viewModel.cardChangedPositions.addOnPropertyChangedCallback(callback)
        contentObserver.registerSelf(EventContentProvider.eventUri(Event.getSelectedEventOid()).build(), true)
        return binding.root
    }

    override fun getContentObserver(): ContentObserver = cardsObserver

    override fun onResume() {
        super.onResume()
        viewModel.loadCards()
    }

    override fun onDestroyView() {
        contentObserver.unregisterSelf()
        viewModel.cards.removeOnPropertyChangedCallback(callback)
        viewModel.cardChangedPositions.removeOnPropertyChangedCallback(callback)
        super.onDestroyView()
    }

    private class CardsAdapter : RecyclerView.Adapter<CardsAdapter.Holder>() {
        var cards: List<GuideCard> = emptyList()

        class Holder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)

        override fun getItemCount() = cards.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.guide_card_base, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val card = cards[position]
            holder.binding.setVariable(BR.card, card)
            holder.binding.executePendingBindings()
            val root = holder.binding.root
            root.findViewById<TextView>(R.id.guide_card_title)?.text = card.title
            root.findViewById<TextView>(R.id.guide_card_footer)?.apply {
                text = card.footer
                visibility = if (card.footer.isNullOrEmpty()) View.GONE else View.VISIBLE
                setOnClickListener { card.onFooterClick(it) }
            }
            val contents = root.findViewById<ViewGroup>(R.id.guide_card_contents)
            contents.removeAllViews()
            card.contents?.forEach { contents.addView(it.createView(contents)) }
        }
    }
}
