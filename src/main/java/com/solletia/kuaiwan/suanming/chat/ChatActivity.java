/*
 * Runs a one-to-one chat screen: it shows locally cached recent messages, starts a SendClient and
 * a RecvClient for the peer id taken from the intent, and renders everything through
 * ChatDialogAdapter, which shares the activity's list. Outgoing text is added as a pending row and
 * later marked sent or failed through the MsgCallBack methods. A received batch replaces the
 * cached rows. Scrolling to the loading header at the top fetches older history over HTTP and puts
 * it before the existing rows. On destroy the clients are finished and the newest ten messages are
 * serialized back to the cache file; a peer id of -1 hides the input box, the profile action and
 * the resend option.
 */
package com.solletia.kuaiwan.suanming.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.solletia.kuaiwan.suanming.BaseActivity;
import com.solletia.kuaiwan.suanming.ProfileActivity;
import com.solletia.kuaiwan.suanming.R;
import com.solletia.kuaiwan.suanming.bean.MsgBean;
import com.solletia.kuaiwan.suanming.bean.Profile;
import com.solletia.kuaiwan.suanming.bean.ProfileOther;
import com.solletia.kuaiwan.suanming.personal.AESOperator;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.DeviceUtils;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.utils.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener,View.OnClickListener,AbsListView.OnScrollListener,MsgCallBack
{
	/**
	 * These two values are kept as the emoji button's view tag, which onClick and onKeyUp read
	 * back as the panel state.
	 */
	private  static final int TAG_CLOSE = 0;
	private  static final int TAG_OPEN = 1;
	private ListView lv_msg;
	private ImageButton btn_emoj_input;
	private ImageView btn_send;
	private EditText et_msg_input;
	private ChatDialogAdapter adapter;
	private FrameLayout emojiInputFragment;
	private View send_click;
	/**
	 * The adapter holds this same list by reference, so every change here must be followed by
	 * adapter.notifyDataSetChanged.
	 */
	public ArrayList<MsgBean> list = new ArrayList<MsgBean>();
	private long to_id;
	private RecvClient recvClient;
	private SendClient sendClient;
	boolean fromProfile = false;
	private ProfileOther profileReceiver;
	private Profile profileSender;
	private View headView_loading;
	/**
	 * Holds the messages read from disk; while it is non-empty the displayed list still holds only
	 * cached rows, and it becomes null once a real batch replaces them.
	 */
	public ArrayList<MsgBean> list_cache = new ArrayList<MsgBean>();

	// 输入框内容监听text值
	private TextWatcher textWatcher = new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Whitespace-only text still enables sending here; onClick filters it out before
			// anything is sent.
			if (et_msg_input.getText().toString().length() > 0)
			{
				send_click.setClickable(true);
				btn_send.setBackgroundResource(R.drawable.ic_send_dark_normal);
			}
			else
			{
				send_click.setClickable(false);
				btn_send.setBackgroundResource(R.drawable.ic_send_dark_disabled);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{

		}
	};
	/**
	 * Set by onScroll in ListView positions, where the loading header takes position 0, so list
	 * index i sits at position i + 1.
	 */
	int firstVisibleItem;
	int lastVisibleItem;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// A missing extra gives 0; -1 switches the screen into its read-only mode below.
		to_id = getIntent().getLongExtra("id", 0);
		fromProfile = getIntent().getBooleanExtra("fromProfile", false);
		profileReceiver = (ProfileOther) getIntent().getSerializableExtra("profile");
		if (profileReceiver != null && profileReceiver.getNick() != null) getSupportActionBar().setTitle(
				profileReceiver.getNick());
		profileSender = Account.getUserData(this).getProfile();
		// 初始化
		et_msg_input = (EditText) findViewById(R.id.et_msg_msg);
		btn_emoj_input = (ImageButton) findViewById(R.id.ib_msg_emoji);
		btn_send = (ImageView) findViewById(R.id.iv_msg_send);
		emojiInputFragment = (FrameLayout) findViewById(R.id.emojinput);
		lv_msg = (ListView) findViewById(R.id.lv_msg_talk);
		send_click = findViewById(R.id.fl_msg_send);
		// The header stays at the top while older pages may exist and is hidden once hasNextPage
		// turns false.
		headView_loading = LayoutInflater.from(this).inflate(R.layout.list_loading_headview, null);
		lv_msg.addHeaderView(headView_loading);
		// The adapter must exist before getCache runs, because getCache notifies it; the receiver
		// avatar is null when no profile extra was passed.
		adapter = new ChatDialogAdapter(list, this,profileSender.getImage(),
				profileReceiver != null ? profileReceiver.getImg() : null);
		lv_msg.setAdapter(adapter);
		if (to_id == -1)
		{
			// 隐藏输入框
			findViewById(R.id.chat_input_box).setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			lv_msg.setStackFromBottom(false);
		}

		et_msg_input.addTextChangedListener(textWatcher);
		et_msg_input.setOnClickListener(this);
		btn_emoj_input.setOnClickListener(this);
		send_click.setOnClickListener(this);
		lv_msg.setOnScrollListener(this);
		// 标识emoji区域是否显示，0-关闭，1-打开
		btn_emoj_input.setTag(TAG_CLOSE);

		
		// The cache is loaded before the clients are started, so cached rows are already in list
		// when the first received batch clears them.
		getCache();
		sendClient = new SendClient(Account.getUserId(this), to_id, this, this);
		recvClient = new RecvClient(this, this, to_id);
		sendClient.start();
		recvClient.start();
	}


	private void getCache()
	{
		// The file name is a plain string concatenation, e.g. user 12 and peer 345 give DATA_CHAT
		// + "12345"; save writes to the same name.
		File file = new File(FileUtil.DATA_CHAT + Account.getUserId(this) + to_id);
		if (file.exists())
		{
			try
			{
				byte[] cache = FileUtil.readFileToByteArray(file);
				ByteArrayInputStream bais = new ByteArrayInputStream(cache);
				ObjectInputStream in = new ObjectInputStream(bais);
				// Any read or deserialization failure is only logged, leaving list empty and
				// list_cache as its initial empty list.
				list_cache = (ArrayList<MsgBean>) in.readObject();
				if (list_cache != null && list_cache.size() > 0)
				{
					list.addAll(list_cache);
					adapter.notifyDataSetChanged();
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

	}
	public void run()
	{

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat, menu);
		if (to_id == -1)
		{
			menu.findItem(R.id.action_chat_profile).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		if (item.getItemId() == R.id.action_chat_profile)
		{
			// 返回查看profile界面按钮。此处应判断是否是从浏览profile页面进入的。若是，点击返回按钮应该返回到该页面
			if (fromProfile)
			{
				// The receive client is finished here before leaving; onDestroy later calls finish
				// on both clients again.
				if (recvClient != null)
				{
					recvClient.finish();
				}
				finish();
			}
			else
			{
				// 若不是，则从浏览profile页面进行开启

				Intent intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("id", to_id);
				if (profileReceiver != null && profileReceiver.getNick() != null) intent.putExtra("name",
						profileReceiver.getNick());
				intent.putExtra("fromChat", true);
				startActivity(intent);

			}
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// 表情退格点击
	@Override
	public void onEmojiconBackspaceClicked(View v)
	{
		EmojiconsFragment.backspace(et_msg_input);

	}

	// 点击表情图标
	@Override
	public void onEmojiconClicked(Emojicon emojicon)
	{
		EmojiconsFragment.input(et_msg_input, emojicon);
	}

	// 各种view 的点击事件。
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.ib_msg_emoji)
		{
			// The tag is always set in onCreate, so this unboxing cannot see null.
			int status = (Integer) btn_emoj_input.getTag();
			if (status == TAG_CLOSE)
			{

				showEmoji();
			}
			else
			{
				hideEmoji(true);
			}

		}
		else if(id == R.id.et_msg_msg){
			int status = (Integer) btn_emoj_input.getTag();
			if (status == TAG_OPEN)
			{
				hideEmoji(true);
			}
		}
		
		
		
		else if (id == R.id.fl_msg_send)
		{

			// / get string from et, pass it into the send msg service
			String msg = et_msg_input.getText().toString();
			// Only spaces and newlines are removed for this test, e.g. "  \n " is ignored, but the
			// message sent keeps its original whitespace.
			if (!msg.replaceAll(" ", "").replaceAll("\n", "").equals("")) sendMsg(msg);

		}

	}
	
	/**
	 * Becomes true after any hideEmoji call since the last showEmoji, and makes the next showEmoji
	 * show the panel after a 300 ms delay instead of at once.
	 */
	boolean showSoftInput = false;
	private void showEmoji()
	{
		// 隐藏软键盘
		DeviceUtils.HideSoftInput(et_msg_input, 0);
		// 将tag值存为1

		btn_emoj_input.setTag(TAG_OPEN);
		btn_emoj_input.setImageResource(R.drawable.ic_ime_dark);
		// 显示emoji框

		if(!showSoftInput){
			emojiInputFragment.setVisibility(View.VISIBLE);
		}else{
			// The Handler is created on the UI thread, so the delayed visibility change runs there
			// as well.
			new Handler().postDelayed(new Runnable() {
			public void run() {
				emojiInputFragment.setVisibility(View.VISIBLE);
			}
			}, 300);
		}
		showSoftInput = false;
	}

	// 如第一个参数为true，则软键盘自动升起
	private void hideEmoji(boolean showIME)
	{

		// 隐藏emoji框
		emojiInputFragment.setVisibility(View.GONE);
		// 显示软键盘
		if(showIME){
		DeviceUtils.ShowSoftInput(et_msg_input, 0);
		}

		// 把tag值置为0
		btn_emoj_input.setTag(TAG_CLOSE);
		btn_emoj_input.setImageResource(R.drawable.ic_emoji_dark);
		// Set even when showIME is false, so the next showEmoji always takes the delayed branch
		// after a hide.
		showSoftInput = true;
	}

	// 实现对文字长按操作。
	public void showItemLongClickDialog(final int position)
	{

		// Item index 0 is copy and 1 is resend; the -1 conversation offers copy only.
		CharSequence[] items;
		if (to_id == -1) items = new CharSequence[]
		{ getResources().getString(R.string.copy) };
		else
			items = new CharSequence[]
			{ getResources().getString(R.string.copy), getResources().getString(R.string.resend) };

		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.alert_title)).setItems(items,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0)
						{
							ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							// position is the adapter's list index, not a ListView position, so
							// the header does not shift it.
							copy.setText(list.get(position).getMsg());
							Toast toast_copied = Toast.makeText(ChatActivity.this,getResources().getString(R.string.copied),Toast.LENGTH_SHORT);
							toast_copied.show();
						}
						else if (which == 1)
						{
							// Resending builds a new pending bean with the same text at the bottom
							// of the list; the row that was pressed stays as it is.
							sendMsg(list.get(position).getMsg());
						}
					}
				}).show();
	}

	private void sendMsg(String msg)
	{

		// Status 0 renders as pending with the animated ellipsis; the time is in seconds, msgid is
		// -1, and position is the index the row will occupy, e.g. 7 rows give position 7.
		MsgBean bean = new MsgBean(to_id, Account.getUserId(this), 1);
		bean.setMsg(msg);
		bean.setMsg_type("text");
		bean.setSend_time(System.currentTimeMillis() / 1000);
		bean.setStatus(0);
		bean.setPosition(list.size());
		bean.setMsgid(-1);
		// 先把msg显示出来
		list.add(bean);
		adapter.notifyDataSetChanged();
		lv_msg.smoothScrollToPosition(list.size() - 1);
		et_msg_input.setText("");
		// ALWAYS_SCROLL keeps the list following new rows; loadOldMsg switches to NORMAL while it
		// puts history above.
		lv_msg.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		sendClient.send(bean);

	}




	// 消息发送成功后会在此处接收到
	@Override
	public void onMsgSendSuccess(MsgBean msg)
	{
		// Status 1 makes the adapter swap the ellipsis for the send time.
		msg.setStatus(1);
		// the row is found again: older history or the first receive may have moved it
		if (list.indexOf(msg) >= 0) list.set(list.indexOf(msg), msg);
		adapter.notifyDataSetChanged();
	}

	// 消息发送失败后会在此处接收到
	@Override
	public void onMsgSendFail(MsgBean msg, String reason)
	{
		try
		{
			// Status 2 makes the adapter colour the row red and show the send_fail text; any
			// exception here is swallowed so the callback never throws.
			msg.setStatus(2);
			if (list.indexOf(msg) >= 0) list.set(list.indexOf(msg), msg);
			adapter.notifyDataSetChanged();
			Toast.makeText(this, reason, 1000).show();
		}
		catch (Exception e)
		{

		}
	}

	
	//接收到消息后
	public void onReceiveMsg(List<MsgBean> msgs)
	{
		// The -1 conversation lists messages from the top rather than stacking from the bottom.
		if (to_id == -1) lv_msg.setStackFromBottom(false);

		if (msgs != null && msgs.size() > 0)
		{
			// 如果刚开始的本地数据存在，则此时会清空。
			if (list_cache != null && list_cache.size() > 0)
			{
				// The first non-empty batch throws away the cached rows and rebuilds the list from
				// the batch; list_cache becomes null, so later batches are only appended.
				list_cache.clear();
				list_cache = null;
				list.clear();
			}
			list.addAll(msgs);
			// The caller's list is emptied after its rows are copied in.
			msgs.clear();
			adapter.notifyDataSetChanged();
			// A first row with msgid 1 is treated as the oldest message: the header is hidden and
			// loads triggered by scrolling to the top stop.
			hasNextPage = list.get(0).getMsgid() != 1;
			if (!hasNextPage) headView_loading.setVisibility(View.GONE);
		}
		else if (msgs != null && msgs.size() == 0 && hasNextPage)
		{
			hasNextPage = false;
			headView_loading.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();

		}
	}

	protected void onDestroy()
	{

		if (sendClient != null)
		{
			sendClient.finish();
		}
		if (recvClient != null)
		{
			recvClient.finish();
		}
		// save runs after both clients are finished and writes list as it stands at that moment.
		save();
		super.onDestroy();
	}

	// 判断硬件back键，当emoji框勾选打开时，back键先关闭emoji框。
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result;
		// Reacts only to the first back event (repeat count 0) while the emoji panel is open.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && (Integer) btn_emoj_input.getTag() == TAG_OPEN)
		{
			hideEmoji(false);
			// super.onKeyUp is not called here, so the default back handling is skipped for this
			// press and only the panel closes.
			result = false;
		}
		else
		{
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	// listview监听器

	boolean isWaitData = false;
	boolean hasNextPage = true;

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// firstVisibleItem 0 means the header is in view; isWaitData blocks a second request while
		// one is still pending.
		if (scrollState == SCROLL_STATE_IDLE && !isWaitData && hasNextPage && firstVisibleItem == 0)
		{
			// 加载最旧的msg id
			if (list != null && list.size() > 0)
			{
				// The id of the oldest loaded message is the cursor for the history request.
				long old = list.get(0).getMsgid();
				this.loadOldMsg(old);
			}

		}
		else
		{
			// With 5 messages at positions 1..5, lastVisibleItem 5 equals list.size(), meaning the
			// bottom row is visible, so auto-scroll is turned back on.
			if (lastVisibleItem == list.size())
			{
				lv_msg.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}

		}

	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		this.firstVisibleItem = firstVisibleItem;
		// e.g. first visible 3 with 4 visible rows gives last visible 6.
		this.lastVisibleItem = firstVisibleItem + visibleItemCount - 1;

	}

	public void loadOldMsg(long msgId)
	{
		// Cleared again in the success and failure callbacks.
		isWaitData = true;
		FinalHttp http = HttpUtil.getHttp(this);
		AjaxParams params = new AjaxParams();

		try
		{
			JSONObject jsonObject = new JSONObject();
			// The JSON holds the user and peer ids, the msg_id cursor and get_new 0; it is
			// encrypted with AESOperator and posted as the "data" form field.
			jsonObject.put("user_id", Account.getUserId(this));
			jsonObject.put("from_id", to_id);
			jsonObject.put("msg_id", msgId);
			jsonObject.put("get_new", 0);

			String body = jsonObject.toString();
			body = AESOperator.getInstance().encrypt(body);
			params.put("data", body);

			http.post("https://api.chat.example/msg/recv/", params, new AjaxCallBack<Object>()
			{
				public void onSuccess(Object t)
				{
					try
					{
						JSONObject obj = new JSONObject(t.toString());
						boolean ok = obj.getBoolean("ok");
						if (ok)
						{
							JSONArray jsonArray = obj.getJSONObject("data").getJSONArray("talk");
							List<MsgBean> list_old = new ArrayList<MsgBean>();
							for (int i = 0; i < jsonArray.length(); i++)
							{
								JSONObject content = jsonArray.getJSONObject(i);
								MsgBean msg = new Gson().fromJson(content.toString(), MsgBean.class);
								// objType 1 marks the user's own messages and 0 the peer's, which
								// the adapter maps to the right and left layouts.
								msg.setObjType(msg.getFrom_id() == Account.getUserId(ChatActivity.this) ? 1 : 0);
								msg.setStatus(1);
								list_old.add(msg);
							}
							if (list_old.size()>0)
							{
								// The batch is put before the existing rows in the order received,
								// so its first row becomes the new oldest and is checked against
								// msgid 1 as in onReceiveMsg.
								hasNextPage = list_old.get(0).getMsgid() != 1;
								if (!hasNextPage)
								{
									headView_loading.setVisibility(View.GONE);
								}
								// NORMAL mode keeps the prepend from pulling the list down to the
								// bottom.
								lv_msg.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
								list.addAll(0, list_old);
								adapter.notifyDataSetChanged();
								// Because the header holds position 0, position list_old.size() is
								// the last row added, e.g. 20 loaded rows give position 20, list
								// index 19, just above the message that was first before.
								lv_msg.setSelection(list_old.size());
							}

						}
						// A response with ok false also clears the flag; an empty batch leaves
						// hasNextPage unchanged, so a later idle at the top asks again.
						isWaitData = false;
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					super.onSuccess(t);
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg)
				{

					isWaitData = false;
					super.onFailure(t, errorNo, strMsg);
				}
			});
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}
	}

	private void save()
	{
		if (list != null && list.size() > 0)
		{
			ArrayList<MsgBean> saveList;
			// Only the newest ten rows are kept, e.g. 25 rows save indices 15..24.
			if (list.size() > 10)
			{
				saveList = new ArrayList<MsgBean>();
				for (int i = list.size() - 10; i < list.size(); i++)
				{
					saveList.add(list.get(i));
				}
			}
			else
				saveList = list;
			try
			{
				File file = new File(FileUtil.DATA_CHAT + Account.getUserId(this) + to_id);
				if (file.exists())
				{
					// The old file is replaced and the whole serialized list is written in one
					// call.
					file.delete();
				}
				file.createNewFile();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(baos);
				out.writeObject(saveList);
				byte[] data = baos.toByteArray();

				FileUtil.writeByteArrayToFile(file, data);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
