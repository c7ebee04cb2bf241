/*
 * Renders the chat list as speech bubbles: rows with objType 0 use the left, incoming layout and
 * any other value the right, outgoing layout, each backed by a view holder stored on the recycled
 * view. It reads the list owned by ChatActivity, so it shows that activity's changes after
 * notifyDataSetChanged. Outgoing rows are styled by status: 0 pending with an animated ellipsis, 1
 * sent with its time, 2 failed in red. Long-pressing a bubble calls back into the hosting
 * ChatActivity.
 */
package com.solletia.kuaiwan.suanming.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.bean.MsgBean;
import com.solletia.kuaiwan.suanming.utils.TimeFormat;

import java.util.List;

public class ChatDialogAdapter extends BaseAdapter {

	/**
	 * The same list instance ChatActivity passes in; rows are read from it directly on every bind.
	 */
	public List<MsgBean> list;
	public Context context;
	private Typeface condensedLight;
	private String avatar_receiver;
	private String avatar_sender;

	public ChatDialogAdapter(List<MsgBean> list, Context context,
			String avatar_sender, String avatar_receiver) {
		this.avatar_sender = avatar_sender;
		this.avatar_receiver = avatar_receiver;
		this.list = list;
		this.context = context;
		// The font is loaded once per adapter and applied only when a holder is created, which
		// recycled rows keep.
		condensedLight = Typeface.createFromAsset(context.getAssets(),
				"fonts/RobotoCondensed-Light.ttf");

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		// getItemViewType returns objType unchanged, so objType must stay in 0..2 for ListView
		// recycling to work.
		return 3;
	}

	public int getItemViewType(int position) {
		return list.get(position).getObjType();
	}

	// 根据规则渲染左右各自的布局
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MsgBean msg = list.get(position);
		// Recycling is keyed by view type, so a reused convertView always carries the holder class
		// of this branch.
		if (getItemViewType(position) == 0) {
			ViewHolderLeft holderLeft;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.msg_bubble_left, null);
				holderLeft = new ViewHolderLeft();
				holderLeft.rl_receive = (LinearLayout) convertView
						.findViewById(R.id.rl_msgitem_receive);
				holderLeft.tv_content = (TextView) convertView
						.findViewById(R.id.tv_msgitem_receive_content);
				holderLeft.tv_time = (TextView) convertView
						.findViewById(R.id.tv_msgitem_receive_time);
				holderLeft.iv_avatar = (ImageView) convertView
						.findViewById(R.id.iv_avatar_talk_left);
				holderLeft.tv_time.setTypeface(condensedLight);
				convertView.setTag(holderLeft);
			} else {
				holderLeft = (ViewHolderLeft) convertView.getTag();
			}
			holderLeft.tv_content.setText(msg.getMsg());
			holderLeft.tv_time.setText(TimeFormat
					.getInterval(msg.getSend_time()));
			longClick(holderLeft.rl_receive, position);

			// a message's own picture shows on its row alone
			String avatar = msg.getImg() != null ? msg.getImg() : avatar_receiver;
			// The avatar string is never null when passed on; avatar_def is the default drawable.
			avatar = (avatar == null) ? "" : avatar;
			UrlImageViewHelper.setUrlDrawable(holderLeft.iv_avatar,
					avatar, R.drawable.avatar_def);
		} else {
			ViewHolderRight holderRight;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.msg_bubble_right, null);
				holderRight = new ViewHolderRight();
				holderRight.rl_send = (LinearLayout) convertView
						.findViewById(R.id.rl_msgitem_send);
				holderRight.tv_content = (TextView) convertView
						.findViewById(R.id.tv_msgitem_send_content);
				holderRight.tv_time = (TextView) convertView
						.findViewById(R.id.tv_msgitem_send_time);
				holderRight.iv_ellipsis = (ImageView) convertView
						.findViewById(R.id.iv_msgitem_send_ellipsis);
				holderRight.iv_avatar = (ImageView) convertView
						.findViewById(R.id.iv_avatar_talk_right);
				holderRight.tv_time.setTypeface(condensedLight);
				convertView.setTag(holderRight);
			} else {
				holderRight = (ViewHolderRight) convertView.getTag();
			}
			// A message's own picture wins, otherwise the sender's avatar is used.
			String avatar = msg.getImg() != null ? msg.getImg() : avatar_sender;
			avatar = (avatar == null) ? "" : avatar;
			UrlImageViewHelper.setUrlDrawable(holderRight.iv_avatar,
					avatar, R.drawable.avatar_def);
			holderRight.tv_content.setText(msg.getMsg() + "");
			// The ellipsis drawable is set again on every bind, so a recycled row never keeps the
			// previous row's animation object.
			holderRight.iv_ellipsis.setBackgroundResource(R.anim.ellipsis);
			AnimationDrawable ellipsisAnim = (AnimationDrawable) holderRight.iv_ellipsis
					.getBackground();
			if (msg.getStatus() == 2) {
				holderRight.tv_content.setTextColor(context.getResources()
						.getColor(R.color.holo_red_light));
				ellipsisAnim.stop();
				holderRight.iv_ellipsis.setImageDrawable(null);
				holderRight.iv_ellipsis.setVisibility(View.GONE);
				holderRight.tv_time.setTextColor(context.getResources()
						.getColor(R.color.holo_red_light));
				holderRight.tv_time.setText(context.getString(R.string.send_fail));
				holderRight.tv_time.setVisibility(View.VISIBLE);
			} else if (msg.getStatus() == 1) {
				holderRight.tv_content.setTextColor(context.getResources()
						.getColor(R.color.black));
				ellipsisAnim.stop();
				holderRight.tv_time.setTextColor(context.getResources()
						.getColor(R.color.gray_chat_time_text));
				holderRight.tv_time.setVisibility(View.VISIBLE);
				holderRight.iv_ellipsis.setImageDrawable(null);
				holderRight.iv_ellipsis.setVisibility(View.GONE);
				holderRight.tv_time.setText(TimeFormat.getInterval(msg
						.getSend_time()));
			} else if (msg.getStatus() == 0) {
				holderRight.tv_content.setTextColor(context.getResources()
						.getColor(R.color.black));
				// Pending rows hide the time and run the ellipsis until status changes to 1 or 2.
				ellipsisAnim.start();
				holderRight.tv_time.setVisibility(View.GONE);
				holderRight.iv_ellipsis.setVisibility(View.VISIBLE);
			}
			// The listener is bound again on every bind so a recycled bubble reports its current
			// position.
			longClick(holderRight.rl_send, position);
		}
		return convertView;
	}

	/**
	 * context must be the ChatActivity, since the listener casts it to call
	 * showItemLongClickDialog.
	 */
	private void longClick(LinearLayout view, final int position) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				((ChatActivity) context).showItemLongClickDialog(position);
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}

	class ViewHolderLeft {
		public ImageView iv_avatar;
		// bubble整体
		LinearLayout rl_receive;
		// bubble内文字
		TextView tv_content;
		// bubble内时间
		TextView tv_time;

	}

	class ViewHolderRight {
		// bubble整体
		LinearLayout rl_send;
		// bubble内文字
		TextView tv_content;
		// bubble内时间
		TextView tv_time;
		// bubble内省略标志
		ImageView iv_ellipsis;
		// bubble头像
		public ImageView iv_avatar;

	}
}
