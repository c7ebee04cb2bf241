/*
 * Shows the user's friend list in a pull-to-refresh list. The hosting activity only attaches
 * FriendFragment; the fragment fills one shared list first from a per-user file cache and then
 * from a server response that replaces it. The list is written back to the cache file when the
 * fragment is destroyed. Cache reading only resolves classes accepted by isCacheType.
 * FriendsAdapter reads the same list directly, so every change to it must be followed by
 * notifyDataSetChanged.
 */
package com.solletia.kuaiwan.suanming;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.solletia.kuaiwan.suanming.Fragment.BaseFragment;
import com.solletia.kuaiwan.suanming.bean.ProfileOther;
import com.solletia.kuaiwan.suanming.personal.AESOperator;
import com.solletia.kuaiwan.suanming.personal.Account;
import com.solletia.kuaiwan.suanming.utils.FileUtil;
import com.solletia.kuaiwan.suanming.utils.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only adds the fragment on a fresh start; after recreation the fragment manager restores
        // the existing one, so no second copy is stacked in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new FriendFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no options items are created here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class FriendFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
            AdapterView.OnItemClickListener {

        SwipeRefreshLayout mSwipeRefreshLayout;
        FinalHttp finalHttp;
        ListView lv;

        /**
         * Single backing list shared by the adapter, the cache methods and the network callback;
         * it is never reassigned, only cleared and refilled.
         */
        ArrayList<ProfileOther> list = new ArrayList<ProfileOther>();
        FriendsAdapter adapter;

        public FriendFragment() {
        }

        @Override
        public void onDestroy() {

            saveCache();
            super.onDestroy();
        }

        /**
         * Writes the current list as one Java-serialized ArrayList to a file named by the user id.
         * An empty list writes nothing, leaving any older cache file in place. An existing file is
         * deleted and recreated so old bytes do not survive. IO errors are only logged.
         */
        public void saveCache() {
            if (list != null && list.size() > 0) {

                try {
                    File file = new File(FileUtil.DATA_FRIEND + Account.getUserId(getActivity()));
                    if (file.exists()) {
                        file.delete();
                    }

                    file.createNewFile();


                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(baos);
                    out.writeObject(list);
                    byte[] data = baos.toByteArray();
                    FileUtil.writeByteArrayToFile(file, data);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Loads the serialized list from the user's cache file, if present, and appends it to the
         * shared list. The adapter must already exist because notifyDataSetChanged is called on
         * it.
         */
        private void getCache() {
            File file = new File(FileUtil.DATA_FRIEND + Account.getUserId(getActivity()));
            if (file.exists()) {
                try {
                    byte[] cache = FileUtil.readFileToByteArray(file);
                    ByteArrayInputStream bais = new ByteArrayInputStream(cache);
                    // Resolves each class named in the stream only after isCacheType accepts it; a
                    // rejected name throws InvalidClassException, which is caught below, logged,
                    // and leaves the list unchanged.
                    ObjectInputStream in = new ObjectInputStream(bais) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
                                ClassNotFoundException {
                            String name = desc.getName();
                            if (!isCacheType(name)) {
                                throw new InvalidClassException(name, "Unexpected class in friend cache");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    ArrayList<ProfileOther> list_cache = (ArrayList<ProfileOther>) in.readObject();
                    if (list_cache != null && list_cache.size() > 0) {
                        list.addAll(list_cache);
                        adapter.notifyDataSetChanged();
                        // Clears only the temporary deserialized list; its elements are already
                        // copied into the shared list.
                        list_cache.clear();

                    }

                } catch (Exception e) {
                    // Unable to deserialize the object
                    e.printStackTrace();
                }
            }

        }

        /**
         * Accepts ArrayList, any class in the app's bean package, any java.lang class, and
         * two-character array descriptors such as "[I" or "[B", which name primitive arrays.
         */
        private static boolean isCacheType(String name) {
            return name.equals(ArrayList.class.getName())
                    || name.startsWith("com.solletia.kuaiwan.suanming.bean.")
                    || name.startsWith("java.lang.")
                    || (name.length() == 2 && name.charAt(0) == '[');
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_friends, container, false);

            lv = (ListView) rootView.findViewById(R.id.lv_friends);
            lv.setOnItemClickListener(this);

            mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_friends);
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorScheme(R.color.holo_blue_light, R.color.holo_red_light,
                    R.color.holo_green_light, R.color.holo_orange_light);

            // The refresh indicator is shown before loading; the network callbacks turn it off.
            mSwipeRefreshLayout.setRefreshing(true);
            adapter = new FriendsAdapter();
            lv.setAdapter(adapter);

            // Cached entries are shown first, then onRefresh starts the network load; when the
            // server answers with ok true, the list is cleared and replaced.
            getCache();
            onRefresh();

            return rootView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            // Positions index the shared list directly; the profile screen receives the friend's
            // id under "id" and nickname under "name".
            intent.putExtra("id", list.get(position).getId());
            intent.putExtra("name", list.get(position).getNick());
            startActivity(intent);

        }

        @Override
        public void onRefresh() {
            if (finalHttp == null) {
                // The HTTP client is created on first refresh and reused for later pulls.
                finalHttp = HttpUtil.getHttp(getActivity());
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", Account.getUserId(getActivity()));
                AjaxParams params = new AjaxParams();
                // The request sends only the user id, as JSON encrypted by AESOperator under the
                // single form field "data".
                params.put("data", AESOperator.getInstance().encrypt(jsonObject.toString()));
                finalHttp.post("https://api2.service.example/user/friend/list/", params,
                        new AjaxCallBack<Object>() {

                            @Override
                            public void onSuccess(Object t) {
                                mSwipeRefreshLayout.setRefreshing(false);

                                try {
                                    JSONObject obj = new JSONObject(t.toString());
                                    // The response must be a JSON object with a boolean "ok"; when
                                    // it is true, "data" holds an array of friend objects, and
                                    // when it is false, "reason" holds the message passed to
                                    // loadFail.
                                    boolean ok = obj.getBoolean("ok");
                                    if (ok) {
                                        JSONArray array = obj.getJSONArray("data");
                                        // Cleared only after the response has parsed, so a failed
                                        // request keeps the cached entries on screen.
                                        list.clear();
                                        for (int i = 0; i < array.length(); i++) {
                                            // Each array element is converted back to text and
                                            // mapped into a ProfileOther by Gson.
                                            ProfileOther profileOther = new Gson().fromJson(array.get(i).toString(),
                                                    ProfileOther.class);
                                            list.add(profileOther);
                                        }

                                        adapter.notifyDataSetChanged();
                                    } else {
                                        loadFail(obj.getString("reason"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    loadFail(getStringText(R.string.load_fail));
                                }
                                super.onSuccess(t);
                            }

                            @Override
                            public void onFailure(Throwable t, int errorNo, String strMsg) {
                                mSwipeRefreshLayout.setRefreshing(false);
                                loadFail(getStringText(R.string.network_error));
                                super.onFailure(t, errorNo, strMsg);
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        class FriendsAdapter extends BaseAdapter {

            /**
             * Loaded once when the adapter is created in onCreateView, while the fragment is
             * attached, and shared by every row.
             */
            Typeface condensedLight = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/RobotoCondensed-Light.ttf");

            @Override
            public int getCount() {

                // The row count follows the shared list, so the view matches it only after
                // notifyDataSetChanged.
                return list.size();
            }

            /**
             * Removes by position from the shared list and refreshes the view; it does not update
             * the cache file.
             */
            public void remove(int position) {
                list.remove(position);
                notifyDataSetChanged();
            }

            @Override
            public Object getItem(int position) {
                // Returns no item, so the click handler reads the shared list itself.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final ProfileOther bean = list.get(position);
                ViewHolder holder;

                // New rows are inflated from the notification item layout and given a holder plus
                // the condensed font; recycled rows reuse both from the tag.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_notifaction, null);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                    holder.tv_count.setTypeface(condensedLight);
                    holder.tv_time.setTypeface(condensedLight);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Falls back to the noname string when the nickname is null.
                String title = getString(R.string.noname);
                if (bean.getNick() != null) {
                    title = bean.getNick();
                } else {
                    title = getString(R.string.noname);
                }
                // Loads the avatar from the bean's image URL, with avatar_def as the placeholder.
                UrlImageViewHelper.setUrlDrawable(holder.iv_icon, bean.getImg(), R.drawable.avatar_def);
                holder.tv_title.setText("" + title);
                // The content, count and time fields are blanked on every bind, so a recycled row
                // never shows text from an earlier use.
                holder.tv_content.setText("");
                holder.tv_count.setText("");
                holder.tv_time.setText("");

                return convertView;
            }

            /**
             * Caches the row's child views so findViewById runs once per inflated row.
             */
            class ViewHolder {
                ImageView iv_icon;
                TextView tv_title;
                TextView tv_content;
                TextView tv_count;
                TextView tv_time;

                public ViewHolder(View convertView) {
                    iv_icon = (ImageView) convertView.findViewById(R.id.iv_notification_item_icon);
                    tv_title = (TextView) convertView.findViewById(R.id.tv_notification_item_title);
                    tv_content = (TextView) convertView.findViewById(R.id.tv_notification_item_content);
                    tv_count = (TextView) convertView.findViewById(R.id.tv_notification_item_count);
                    tv_time = (TextView) convertView.findViewById(R.id.tv_notification_item_time);
                }
            }
        }
    }

}
