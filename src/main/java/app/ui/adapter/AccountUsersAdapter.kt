/*
 * Binds user accounts from an AccountUsersPresenter into RecyclerView rows, taking the row count
 * from its itemCount and each user from its activeItems list. onCreateViewHolder inflates a row
 * and wires its click handlers. onBindViewHolder fills in name, email, role, pending or active
 * status and a last-modified time. Taps and long taps go to the optional ItemActionListener along
 * with this adapter and the row position.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.account.model.UserAccount
import app.account.ui.AccountUsersPresenter
import app.ui.callbacks.ItemActionListener
import app.util2.DateTime
import cloud.calderio.manager.android.R

class AccountUsersAdapter(
	val context: Context,
	val model: AccountUsersPresenter,
	val listener : ItemActionListener?): RecyclerView.Adapter<AccountUsersAdapter.AccountViewHolder>() {

	override fun onBindViewHolder(
		holder: AccountViewHolder,
		position: Int
	) {
		// getUser returns null for an out-of-range position, and then every text is cleared so a
		// recycled row shows no old values.
		val user = getUser(position)
		if (user == null) {
			holder.nameText.text = ""
			holder.emailText.text = ""
			holder.statusText.text = ""
			holder.stampText.text = ""
			holder.roleText.text = ""
		} else {
			holder.nameText.text = if (user.getFullName().isEmpty()) context.getString(R.string.screentime_user) else user.getFullName()
			// Only pending == true counts as pending, so a null flag shows the user as active.
			holder.nameText.setTextColor(ContextCompat.getColor(context,if (user.pending == true) R.color.error else R.color.header))
			holder.emailText.text = user.email ?: ""
			holder.roleText.text = user.role?.title ?: ""
			holder.statusText.text = context.getString(if (user.pending == true) R.string.low_pending else R.string.low_active)
			holder.statusText.setTextColor(ContextCompat.getColor(context,if (user.pending == true) R.color.error else R.color.online))
			// modified is read as epoch seconds and multiplied by 1000 to get milliseconds, so 60
			// is formatted as 60000; a missing value shows a single space.
			holder.stampText.text = user.modified?.let { epoch -> DateTime.formatDateTime(epoch*1000)} ?: " "
		}
	}

	fun getUser(position: Int): UserAccount? {
		// The bounds check uses the presenter's itemCount, not the size of activeItems.
		return if (position < 0 || getItemCount() <= position) null else model.activeItems[position]
	}

	override fun getItemCount(): Int {
		return model.itemCount
	}

	override fun getItemId(position: Int): Long {
		// The position is used as the stable id, with -1 for any out-of-range position.
		return if (position < 0 || getItemCount() <= position) -1 else position.toLong()
	}

	override fun onCreateViewHolder(
		parent: ViewGroup,
		viewType: Int
	): AccountViewHolder {
		val inflater = LayoutInflater.from(context)
		val view: View = inflater.inflate(R.layout.adapter_account_users, parent, false)
		return AccountViewHolder(context, view)
	}

	inner class AccountViewHolder(context: Context, view: View): RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {
		val rowLayout: LinearLayout = view.findViewById(R.id.layoutRow)
		val nameText: TextView = view.findViewById(R.id.textTitle)
		val emailText: TextView = view.findViewById(R.id.textEmail)
		val statusText: TextView = view.findViewById(R.id.textStatus)
		val stampText: TextView = view.findViewById(R.id.textStamp)
		val roleText: TextView = view.findViewById(R.id.textRole)
		init {
			view.setOnClickListener(this)
			view.setOnLongClickListener(this)
		}

		override fun onClick(v: View) {
			// adapterPosition is passed on unchanged, even when it is RecyclerView.NO_POSITION.
			listener?.onItemClick(this@AccountUsersAdapter, v, adapterPosition)
		}

		override fun onLongClick(view: View): Boolean {
			// Without a listener this returns false, so the long press is not consumed.
			return listener?.onItemLongClick(this@AccountUsersAdapter, view, adapterPosition) ?: false
		}
	}
}
