package com.melvaria.tbxplayer.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvaria.tbxcore.model.Broadcast
import com.melvaria.tbxplayer.databinding.TbxplayerZappingItemBinding

class TbxZappingBroadCastAdapter(private val broadcastList: List<Broadcast>?,
                                 private val network: String,
                                 private val broadCastInterface: TbxZappingBroadCastInterface
) : RecyclerView.Adapter<TbxZappingBroadCastAdapter.DataBindingViewHolder>() {

    override fun getItemCount(): Int {
        // A null list shows no items.
        return broadcastList?.count() ?: 0
    }

    override fun onBindViewHolder(holder: DataBindingViewHolder, position: Int) {
        // The empty check guards the indexing. When the count is zero, binding is not called
        // anyway.
        broadcastList?.takeIf {
            it.isNotEmpty()
        }?.let { broadcasts ->

            holder.binding.setBroadcast(broadcasts[position])

            // The item for the current network is marked selected and gets no callback, so it
            // cannot be tapped to switch to itself. Holders are recycled, so a callback from an
            // earlier item is cleared.
            broadcasts[position].networkCode.run {
                holder.binding.setSelected(this == network)
                holder.binding.setCallback(if (this != network) broadCastInterface else null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataBindingViewHolder {
        val binding = TbxplayerZappingItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DataBindingViewHolder(binding)
    }

    open inner class DataBindingViewHolder(val binding: TbxplayerZappingItemBinding) : RecyclerView.ViewHolder(binding.root)

    interface TbxZappingBroadCastInterface {
        fun selectedBroadCast(broadcast: Broadcast)
    }
}
