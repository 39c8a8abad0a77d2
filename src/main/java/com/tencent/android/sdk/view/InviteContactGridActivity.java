/*
 * Shows the signed-in user's friends in a grid backed by a cursor over a local database, and lets
 * the user invite one friend by tapping a cell or every visible friend at once. On create,
 * RefreshList loads the stored friend rows off the main thread, puts them in the adapter and then
 * asks the server for the friend list; that reply stores rows and the invite allowance and posts
 * CHANGE_ADAPTER, which re-queries the database and rebinds the grid. Binding a cell takes the
 * avatar from a soft-reference cache or a saved file; when it is missing or older than three days,
 * the cell queues a download and, once the server list has arrived, schedules one avatar-URL
 * request per block of 20 rows. Invited open ids sit in waitingList, which shows a loading state,
 * until the reply or failure removes them; canInviteCount, set by server replies, caps each batch.
 */
package com.tencent.android.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.android.sdk.OpenApiSdk;
import com.tencent.android.sdk.R;
import com.tencent.android.sdk.SdkCallException;
import com.tencent.android.sdk.SdkHandler;
import com.tencent.android.sdk.Tencent;
import com.tencent.android.sdk.common.CommonUtil;
import com.tencent.android.sdk.common.Logger;
import com.tencent.android.sdk.common.PingYinUtil;
import com.tencent.android.sdk.download.FileDownLoad;
import com.tencent.android.sdk.qzoneutil.FaceUtil;
import com.tencent.android.sdk.qzoneutil.FriendsModeProvider;
import com.tencent.android.sdk.qzoneutil.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteContactGridActivity extends Activity implements View.OnClickListener,
        FileDownLoad.FileDownLoadListener {

    private static final String TAG = InviteContactGridActivity.class.getSimpleName();

    /**
     * Message codes for mHandler: rebind the current cursor, re-query the database and swap
     * cursors, and request avatar URLs for one block of rows.
     */
    private static final int FRESH_ADAPTER = 0;
    private static final int CHANGE_ADAPTER = 1;
    private static final int REQUEST_AVATAR_URL = 2;
    /**
     * Block size for avatar-URL requests: at most this many friends per request, and grid
     * positions are grouped into blocks of this size.
     */
    private static final int MAX_REQUEST_COUNT = 20;
    
    /**
     * Milliseconds in a day (86,400,000); bindView multiplies it by three for the avatar expiry.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;

    private Button backBtn;
    private Button inviteBtn;
    private TextView inviteAllTips;
    private GridView gridView;

    /**
     * Opened writable in onCreate, passed to every profile provider call and closed in onDestroy;
     * it stays null when there is no provider.
     */
    private SQLiteDatabase db;

    private ResourceCursorAdapter mAdapter;
    /**
     * Cursor the grid currently shows; the invite button also reads it by grid position, so it
     * must be the same cursor the adapter holds.
     */
    private Cursor mGroupCursor;

    /**
     * Open ids whose invite is in flight; their cells show the loading overlay and ignore taps
     * until an invite reply or failure removes them.
     */
    private ArrayList<String> waitingList = new ArrayList<String>();
    private FileDownLoad fildDownload;
    /**
     * Decoded avatars keyed by open id; soft references let the collector drop bitmaps under
     * memory pressure, and bindView then falls back to the saved file.
     */
    private HashMap<String, SoftReference<Bitmap>> mBitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    // 已请求的信息
    private HashMap<String, String> requestInfosMap = new HashMap<String, String>();

    /**
     * Stays 0 until the friend list reply sets it, so sendInvite refuses every invite before that
     * reply.
     */
    private int canInviteCount = 0;
    /**
     * False until the friend list reply has succeeded; bindView schedules avatar-URL requests only
     * after that.
     */
    private boolean isFirstRequestList = false;

    /**
     * Runs the grid updates for the server replies, downloads and delayed avatar requests; every
     * case touches the adapter or the cursor.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FRESH_ADAPTER: {
                mAdapter.notifyDataSetChanged();
                break;
            }
            case CHANGE_ADAPTER: {
                // Each CHANGE_ADAPTER takes a fresh cursor, so the previous one is closed first.
                if (mGroupCursor != null && !mGroupCursor.isClosed()) {
                    mGroupCursor.close();
                }

                // Re-querying picks up whatever rows the reply handlers or the download callback
                // have just written.
                mGroupCursor = Tencent.getInstance().getProfileProvider().getAllFriendsCursor(db);

                mAdapter.changeCursor(mGroupCursor);

                // canInviteCount may have changed with the reply that posted this message.
                setInviteTips();
                break;
            }
            case REQUEST_AVATAR_URL: {
                // arg2 carries the block start that bindView computed, a multiple of
                // MAX_REQUEST_COUNT.
                int startPosition = msg.arg2;
                startRequestFriendsInfoFromLoad(startPosition);
                break;
            }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_grid);

        // Hands this activity to OpenApiSdk as its context before any SDK call is made.
        OpenApiSdk.setmContext(this);

        inviteAllTips = (TextView) this.findViewById(R.id.textView2);
        // canInviteCount is still 0 here, so the tips first show a zero allowance.
        setInviteTips();

        backBtn = (Button) this.findViewById(R.id.ButtonBack);
        backBtn.setOnClickListener(this);

        inviteBtn = (Button) this.findViewById(R.id.ButtonInvite);
        inviteBtn.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.grid01);
        
        // Without a profile provider there is no database to show; finish() does not return early,
        // which is why the rest sits in the else branch.
        if(Tencent.getInstance().getProfileProvider() == null) {
            CommonUtil.showWaningToast(getApplicationContext(), getString(R.string.userinfo_error_message));
            InviteContactGridActivity.this.finish();
        } else {
            db = Tencent.getInstance().getProfileProvider().getWritableDatabase();
            
            // mGroupCursor is still null, so the grid starts empty until RefreshList supplies a
            // cursor.
            mAdapter = new GridAdapter(this, mGroupCursor);
            gridView.setAdapter(mAdapter);
            gridView.setClickable(true);
            // RefreshList also starts the server friend fetch once the stored rows are in place.
            new RefreshList().execute();

            // onPostExecute runs on the main thread after onCreate returns, so the downloader
            // exists before any cell is bound.
            fildDownload = new FileDownLoad();
            fildDownload.setDownLoadListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // avatar requests still waiting for their delay are dropped with the screen
        mHandler.removeMessages(REQUEST_AVATAR_URL);
        // 关闭数据库连接
        if (mGroupCursor != null && !mGroupCursor.isClosed()) {
            // Closed here because the adapter keeps using its cursor while the activity lives.
            mGroupCursor.close();
        }
        // db is null when onCreate finished early for lack of a provider.
        if (db != null) {
            db.close();
        }
    }

    private void setInviteTips() {
        // The tips string takes the remaining invite allowance and the app name as its two
        // arguments.
        inviteAllTips.setText(getString(R.string.invite_grid_tips, canInviteCount, getString(R.string.app_name)));
    }

    public boolean isWaitingByUin(String openId) {
        // Linear search; the list only holds the ids of batches still in flight.
        return this.waitingList.contains(openId);
    }

    public void removeWaitingListItemByUin(String openId) {
        // Removes only the first match, and the break stops the loop before the removal shifts the
        // later indices.
        int size = waitingList.size();
        for (int i = 0; i < size; i++) {
            String tempOpenid = waitingList.get(i);
            if (tempOpenid.equals(openId)) {
                waitingList.remove(i);
                break;
            }
        }
    }

    /** 从startPosition起在数据库中读取最多20个好友，请求其头像地址 */
    private void startRequestFriendsInfoFromLoad(int startPosition) {
        // A separate cursor from the one the grid shows, opened for this request and closed below.
        Cursor cursor = Tencent.getInstance().getProfileProvider().getAllFriendsCursor(db);
        if(cursor != null) {
            // A block start past the last row sends nothing.
            if (cursor.getCount() > startPosition) {
                cursor.moveToFirst();
                cursor.moveToPosition(startPosition);
                int i = 0;
                ArrayList<UserInfo> list = new ArrayList<UserInfo>();
                // Reads the row at startPosition and at most 19 after it: with 45 rows and a start
                // of 40 it collects rows 40 to 44, and with 100 rows it collects 40 to 59.
                do {
                    UserInfo u = new UserInfo();
                    u.sOpenId = cursor.getString(FriendsModeProvider.ALLFRIENDS_OPENID_INDEX);
                    list.add(u);
                    i++;
                } while (cursor.moveToNext() && i < MAX_REQUEST_COUNT);
                // The do-while has run at least once, so there is always at least one friend to
                // ask for here.
                if (i > 0) {
                    getFriendsAvatar(list);
                }
            }
            cursor.close();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            this.finish();
        } else if (v == inviteBtn) {
            // 计算可见的格子
            int firstVIndex = gridView.getFirstVisiblePosition();
            int lastVIndex = gridView.getLastVisiblePosition();
            Logger.error("firstVIndex = " + firstVIndex + ",lastVIndex = " + lastVIndex);

            ArrayList<String> inviteList = new ArrayList<String>();

            for (int i = firstVIndex; i <= lastVIndex; i++) {
                // moveToPosition returns false for a position outside the cursor, which skips it.
                if (mGroupCursor != null && mGroupCursor.moveToPosition(i)) {
                    String openId = mGroupCursor.getString(FriendsModeProvider.ALLFRIENDS_OPENID_INDEX);
                    // The invited column holds "0" for a friend not yet invited; any other value
                    // counts as invited.
                    int isInvited = mGroupCursor.getString(FriendsModeProvider.ALLFRIENDS_INVITED_INDEX).equals("0") ? 0 : 1;
                    if (isInvited != 1) {
                        // Friends already waiting on a reply are not sent a second time.
                        if (!isWaitingByUin(openId)) {
                            inviteList.add(openId);
                        }
                    }
                }
            }

            if (inviteList.size() > 0) {
                this.sendInvite(inviteList);
            } else {// 没有可邀请的好友
                // Tells apart 'every visible friend is invited or waiting' from 'there are no
                // friends stored'.
                if (mAdapter != null && mAdapter.getCount() > 0) {// 在显示区域都邀请过了
                    Toast.makeText(this, R.string.invite_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // 库中无好友呢
                    Toast.makeText(this, R.string.invite_empty_nofriends, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void sendInvite(ArrayList<String> inviteList) {
        // canInviteCount is 0 until the friend list reply arrives and whenever the server reports
        // no allowance left.
        if (canInviteCount > 0) {
            StringBuilder sb = new StringBuilder();
            int size = inviteList.size();
            // The batch is cut to the allowance: with 12 candidates and canInviteCount 5, only the
            // first 5 are sent and marked waiting.
            if (size > canInviteCount) {
                size = canInviteCount;
            }
            for (int i = 0; i < size; i++) {
                String openId = inviteList.get(i);
                sb.append(openId);
                sb.append(",");
                // Marking an id waiting makes bindView show the loading overlay and stops repeat
                // taps.
                waitingList.add(openId);
            }
            // size is at least 1 here, so a trailing comma always exists to drop, giving ids
            // joined like "a,b,c".
            sb.deleteCharAt(sb.length() - 1);
            // The handler gets the full list, so its removal loop also visits any ids cut off by
            // the allowance; they were never added and nothing is removed for them.
            InviteFriendsCallHandler h = new InviteFriendsCallHandler(inviteList);
            // Rebinding now shows the loading overlay on the chosen cells before the reply
            // arrives.
            mHandler.sendEmptyMessage(CHANGE_ADAPTER);
            OpenApiSdk.getInstance().doQQGameInviteFriends(h, sb.toString());
        } else {
            CommonUtil.showWaningToast(InviteContactGridActivity.this, getString(R.string.invite_count_0));
        }
    }

    private void getFriends() {
        // The reply goes to FriendsCallHandler, which stores the friends and enables avatar
        // requests.
        FriendsCallHandler h = new FriendsCallHandler();
        OpenApiSdk.getInstance().getFriends(h);
    }

    private void getFriendsAvatar(final ArrayList<UserInfo> list) {
        // The reply goes to FriendsAvatarCallHandler, which stores each friend's thumbnail URL.
        FriendsAvatarCallHandler h = new FriendsAvatarCallHandler();
        OpenApiSdk.getInstance().getFriendsAvatarUrl(h, list);
    }

    @Override
    public void fileDownloadStart(long fileLength, FileDownLoad.DownLoadItem item) {

    }

    @Override
    public void fileDownloadFinnish(FileDownLoad.DownLoadItem item) {
        // The provider's update takes a list, so the single friend is wrapped in a one-element
        // vector.
        Vector<UserInfo> friendsList = new Vector<UserInfo>(1);
        UserInfo u = (UserInfo) item.listenObject;
        // Stamping the icon time now restarts the three-day expiry that bindView checks against
        // this column.
        u.iIconTime = System.currentTimeMillis();
        friendsList.add(u);
        Tencent.getInstance().getProfileProvider().updateListUserAvatar(friendsList, db);
        friendsList.clear();
        // Re-querying makes the cell rebind and decode the newly saved file.
        mHandler.sendEmptyMessage(CHANGE_ADAPTER);
    }

    @Override
    public void fileDownloadUpdate(long readDataLeng, long fileLength, FileDownLoad.DownLoadItem item) {

    }

    @Override
    public void fileDownloadError(String msg, FileDownLoad.DownLoadItem item) {

    }

    /**
     * Parses the server friend list: a ret of 0 carries the invite allowance in count and the
     * friends in entry.
     */
    class FriendsCallHandler implements SdkHandler {

        @Override
        public void onSuccess(String rspContent, int statusCode) {
            try {
                JSONObject aJsonRootObject = new JSONObject(rspContent);
                int ret = aJsonRootObject.optInt("ret");
                if (ret == 0) {
                    // A missing count leaves the allowance at 0, which blocks every invite.
                    canInviteCount = aJsonRootObject.optInt("count", 0);
                    JSONArray groupArray = aJsonRootObject.optJSONArray("entry");
                    if (groupArray != null) {
                        Vector<UserInfo> vUserInfos = new Vector<UserInfo>();
                        final int groupSize = groupArray.length();
                        for (int i = 0; i < groupSize; i++) {
                            // Each entry has its own try, so an entry missing id or invitated is
                            // dropped while the others are still stored.
                            try {
                                JSONObject groupObject = (JSONObject) groupArray.opt(i);
                                UserInfo user = new UserInfo();
                                user.sOpenId = groupObject.getString("id");
								// The display name arrives as a hex string and is turned into
								// bytes and then into a String with the platform's default
								// charset.
								user.sNickName = new String(CommonUtil.hexStr2Bytes( groupObject.optString("displayName", "") ));
                                user.sInvitated = groupObject.getString("invitated");
                                // Stores a lower-cased pinyin form of the nickname next to it.
                                user.sPinyinNick = PingYinUtil.getPingYin(user.sNickName, false).toLowerCase();
                                vUserInfos.add(user);
                                
                            } catch (Exception e) {
                                // 某个获取不到,不影响其他
                                e.printStackTrace();
                            }
                        }

                        // All parsed friends are written to the database in one batch.
                        Tencent.getInstance().getProfileProvider().addAllFriends(vUserInfos, db);
                    }

                    // Set before CHANGE_ADAPTER so that the rebind it causes already schedules the
                    // avatar-URL requests.
                    isFirstRequestList = true;
                    mHandler.sendEmptyMessage(CHANGE_ADAPTER);
                }

            } catch (Exception e) {
                CommonUtil.showAlertDialog(InviteContactGridActivity.this, "好友列表接口", "接口调用失败,错误信息:" + e.getMessage(), "确定",
                        null, null, null, null);
            }
        }

        @Override
        public void onFailure(SdkCallException e) {
            CommonUtil.showAlertDialog(InviteContactGridActivity.this, "接口调用", "接口调用失败,错误信息:" + e.getMessage() + " 内部错误码："
                    + e.getInternalErrorCode(), "确定", null, null, null, null);
        }

    };

    /**
     * Parses the avatar-URL reply, storing each friend's thumbnail URL so bindView can queue its
     * download.
     */
    class FriendsAvatarCallHandler implements SdkHandler {

        @Override
        public void onSuccess(String rspContent, int statusCode) {
            try {
                JSONObject aJsonRootObject = new JSONObject(rspContent);
                int ret = aJsonRootObject.optInt("ret");
                if (ret == 0) {

                    JSONArray groupArray = aJsonRootObject.optJSONArray("entry");
                    if (groupArray != null) {
                        Vector<UserInfo> vUserInfos = new Vector<UserInfo>();
                        final int groupSize = groupArray.length();
                        for (int i = 0; i < groupSize; i++) {
                            JSONObject groupObject = (JSONObject) groupArray.opt(i);
                            UserInfo user = new UserInfo();
                            // getString throws if id or thumbnailUrl is missing, which ends the
                            // whole loop and leads to the alert, so no row from that reply is
                            // stored.
                            user.sOpenId = groupObject.getString("id");
                            user.sIconUrl = groupObject.getString("thumbnailUrl");
                            vUserInfos.add(user);
                        }
                        Tencent.getInstance().getProfileProvider()
                                .updateListUserAvatar(vUserInfos, db);
                        vUserInfos.clear();
                    }
                    // The rebind lets each cell see its new URL and queue the download.
                    mHandler.sendEmptyMessage(CHANGE_ADAPTER);
                }
            } catch (Exception e) {
                CommonUtil.showAlertDialog(InviteContactGridActivity.this, "获取好友头像列表接口","接口调用失败,错误信息:" + e.getMessage(), "确定", null,null, null, null);
            }
        }

        @Override
        public void onFailure(SdkCallException e) {
            CommonUtil.showAlertDialog(InviteContactGridActivity.this, "获取好友头像列表接口调用",
                    "接口调用失败,错误信息:" + e.getMessage() + " 内部错误码：" + e.getInternalErrorCode(), "确定", null,
                    null, null, null);
        }

    }

    /**
     * Handles the invite reply for one batch and clears the whole batch from waitingList.
     */
    class InviteFriendsCallHandler implements SdkHandler {

        /**
         * The whole list passed to sendInvite, which may be longer than the part actually sent.
         */
        private ArrayList<String> inviteList;

        public InviteFriendsCallHandler(ArrayList<String> inviteList) {
            super();
            this.inviteList = inviteList;
        }

        @Override
        public void onSuccess(String rspContent, int statusCode) {

            try {
                JSONObject aJsonRootObject = new JSONObject(rspContent);
                // Defaulting to -1 makes a reply without ret count as a failure.
                int ret = aJsonRootObject.optInt("ret", -1);
                if (ret == 0) {
                    CommonUtil.showWaningToast(InviteContactGridActivity.this,
                            getString(R.string.invite_succeed));
                    // optInt without a default gives 0 when count is missing, which blocks further
                    // invites.
                    canInviteCount = aJsonRootObject.optInt("count");
                    JSONArray groupArray = aJsonRootObject.optJSONArray("entry");
                    if (groupArray != null) {
                        Vector<UserInfo> vUserInfos = new Vector<UserInfo>();
                        final int groupSize = groupArray.length();
                        for (int i = 0; i < groupSize; i++) {
                            // 某个获取不到,不影响其他
                            try {
                                JSONObject groupObject = (JSONObject) groupArray.opt(i);
                                // opt returns null for a missing entry, which is skipped.
                                if (groupObject != null) {
                                    UserInfo user = new UserInfo();
                                    user.sOpenId = groupObject.getString("id");
                                    user.sInvitated = groupObject.getString("invitated");
                                    vUserInfos.add(user);
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Only the entries that parsed get their invited flag updated.
                        Tencent.getInstance().getProfileProvider()
                                .updateListUserInvitated(vUserInfos, db);
                    }
                } else {
                    CommonUtil.showWaningToast(InviteContactGridActivity.this,
                            getString(R.string.invite_fail) + ",errorMsg:" + rspContent);
                }
            } catch (Exception e) {
                CommonUtil.showAlertDialog(InviteContactGridActivity.this, "邀请好友接口", "接口调用失败,错误信息:" + e.getMessage(),
                        getString(R.string.ok), null, null, null, null);
            }
            // Whatever the reply, the whole batch leaves the waiting list, as in onFailure, so a
            // refused invite or one the reply does not list can be sent again.
            for (int i = 0; i < inviteList.size(); i++) {
                removeWaitingListItemByUin(inviteList.get(i));
            }
            // Rebinding clears the loading overlay and shows the updated invited flags.
            mHandler.sendEmptyMessage(CHANGE_ADAPTER);
        }

        @Override
        public void onFailure(SdkCallException e) {

            // On failure the batch also leaves the waiting list, so it can be sent again.
            int size = inviteList.size();
            for (int i = 0; i < size; i++) {
                String tempOpenid = inviteList.get(i);
                removeWaitingListItemByUin(tempOpenid);
            }
            mHandler.sendEmptyMessage(CHANGE_ADAPTER);
            CommonUtil.showAlertDialog(InviteContactGridActivity.this, "接口调用", "接口调用失败,错误信息:" + e.getMessage() + " 内部错误码："
                    + e.getInternalErrorCode(), "确定", null, null, null, null);

        }

    }

    /**
     * Binds each friend row to a grid cell, loads its avatar and decides whether to download it or
     * request its URL.
     */
    public class GridAdapter extends ResourceCursorAdapter {

        public GridAdapter(Context context, Cursor c) {
            super(context, R.layout.invite_grid_item, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            boolean isHeadTimeOut = false;
            // The holder was attached in newView, so a recycled cell reuses its view lookups.
            ChildHolder holder = (ChildHolder) view.getTag();
            holder.nick = cursor.getString(FriendsModeProvider.ALLFRIENDS_NICK_INDEX);

            holder.nameTextView.setText(holder.nick);
            holder.openId = cursor.getString(FriendsModeProvider.ALLFRIENDS_OPENID_INDEX);
            Bitmap bitmap = null;
            // A SoftReference whose bitmap has been collected returns null, which falls through to
            // the file on storage.
            SoftReference<Bitmap> ref = mBitmapCache.get(holder.openId);
            if (ref != null) {
                bitmap = ref.get();
            }
            // The saved avatar path depends on both the signed-in account and the friend.
            String accoutOpenId = Tencent.getInstance().getUserId();

            if (bitmap == null) {
                // 尝试下从系统读取看下
                String filePath = FaceUtil.uinToSDCardFileName(accoutOpenId, holder.openId);
                File file = new File(filePath);
                if (file.exists()) {
                    try {
                        FileInputStream fin = new FileInputStream(file);
                        try {
                            // decodeStream returns null for a file it cannot decode, and the cell
                            // then shows the default head.
                            bitmap = BitmapFactory.decodeStream(fin);
                        } finally {
                            try {
                                fin.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            // 显示邀请的UI状态
            if (isWaitingByUin(holder.openId)) {
                holder.fgImage.setEnabled(false);
                holder.flagImage.setVisibility(View.INVISIBLE);
                holder.flagTextView.setVisibility(View.INVISIBLE);

                holder.loadingImage.setVisibility(View.VISIBLE);
                holder.loadingFgImage.setVisibility(View.VISIBLE);
            } else {
                holder.fgImage.setEnabled(true);
                holder.flagImage.setVisibility(View.VISIBLE);
                holder.flagTextView.setVisibility(View.VISIBLE);

                holder.loadingImage.setVisibility(View.INVISIBLE);
                holder.loadingFgImage.setVisibility(View.INVISIBLE);

                // isInvited is refreshed only in this branch, so a waiting cell keeps its earlier
                // value; the click listener checks waiting first anyway.
                holder.isInvited = cursor.getString(FriendsModeProvider.ALLFRIENDS_INVITED_INDEX).equals("0") ? false : true;
                if (!holder.isInvited) {
                    holder.flagImage.setImageResource(R.drawable.no_invite_flag);
                    holder.flagTextView.setText(R.string.noinvite_flag_text);
                } else {
                    holder.flagImage.setImageResource(R.drawable.invite_flag);
                    holder.flagTextView.setText(R.string.invite_flag_text);
                }
            }

            boolean isCacheHead = false;

            // 显示头像
            if (bitmap != null) {
                // Putting the bitmap back in the cache lets a file read be reused on the next
                // bind.
                mBitmapCache.put(holder.openId, new SoftReference<Bitmap>(bitmap));
                holder.iconImage.setImageBitmap(bitmap);
                isCacheHead = true;
                
                // A stored time of 0 always counts as expired; a stamp four days old gives
                // 345,600,000 ms, above the 259,200,000 ms limit, so the avatar is downloaded
                // again.
                long time = cursor.getLong(FriendsModeProvider.ALLFRIENDS_ICON_TIME_INDEX);
                // 头像3天后过期
                long timeOut = ONE_DAY * 3;
                isHeadTimeOut = System.currentTimeMillis() - time > timeOut;
                
            } else {
                holder.iconImage.setImageResource(R.drawable.default_head);
            }

            // 下载头像
            if (false == isCacheHead || isHeadTimeOut) {
                String iconUrl = cursor.getString(FriendsModeProvider.ALLFRIENDS_ICON_URL_INDEX);
                // isUrlExist keeps a URL from being queued twice while its download is pending.
                if (!fildDownload.isUrlExist(iconUrl)) {
                    // A friend with no URL yet gets none queued; the block request below fetches
                    // one.
                    if (iconUrl != null && iconUrl.length() > 0) {
                        String saveFilePath = FaceUtil.uinToSDCardFileName(accoutOpenId,
                                holder.openId);
                        UserInfo u = new UserInfo();
                        u.sNickName = holder.nick;
                        u.sOpenId = holder.openId;
                        fildDownload.addDownload(iconUrl, saveFilePath, u);
                    }
                }

                // 按每20个一组请求头像地址，每组只请求一次
                if (isFirstRequestList) {
                    int position = cursor.getPosition();
                    // Rounds down to the block start: position 47 gives 47 / 20 = 2, so block 40
                    // and key "_40".
                    int startPosition = (position / MAX_REQUEST_COUNT) * MAX_REQUEST_COUNT;
                    String blockKey = "_" + startPosition;
                    if (requestInfosMap.get(blockKey) == null) {
                        // 没有发送请求
                        requestInfosMap.put(blockKey, "");
                        Message msg = new Message();
                        msg.what = REQUEST_AVATAR_URL;
                        msg.arg2 = startPosition;
                        // The one-second delay leaves the grid time to finish binding before the
                        // request runs on the handler.
                        mHandler.sendMessageDelayed(msg, 1000);
                    }
                }
            }

            // 点击事件
            holder.fgImage.setTag(holder);
            // The holder goes in the tag, so the listener reads the values of the row last bound
            // to this cell.
            holder.fgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChildHolder h = (ChildHolder) v.getTag();
                    if (!isWaitingByUin(h.openId)) {
                        // A friend already invited is not invited again.
                        if (h.isInvited) {
                            return;
                        }
                        ArrayList<String> inviteList = new ArrayList<String>();
                        inviteList.add(h.openId);
                        sendInvite(inviteList);
                    }
                }
            });
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // super.newView inflates the layout given in the constructor; the holder below caches
            // the child view lookups.
            View view = super.newView(context, cursor, parent);
            ChildHolder holder = new ChildHolder();

            holder.iconImage = (ImageView) view.findViewById(R.id.imageView1);
            holder.nameTextView = (TextView) view.findViewById(R.id.textView1);
            holder.flagTextView = (TextView) view.findViewById(R.id.inviteFlagText);
            holder.flagImage = (ImageView) view.findViewById(R.id.inviteFlag);

            holder.fgImage = (Button) view.findViewById(R.id.itemfg);
            holder.loadingImage = (ImageView) view.findViewById(R.id.inviteLoading);
            holder.loadingFgImage = (ImageView) view.findViewById(R.id.inviteLoadingFg);

            // bindView reads this tag back for every later bind of the cell.
            view.setTag(holder);
            return view;
        }

        /**
         * Holds the cell's views and the values of the row last bound to it; bindView rewrites the
         * values on each bind.
         */
        class ChildHolder {
            public ImageView iconImage;
            public TextView nameTextView;
            public TextView flagTextView;
            public ImageView flagImage;
            public Button fgImage;
            public ImageView loadingImage;
            public ImageView loadingFgImage;
            public boolean isInvited;
            public String openId;
            public String nick;

        }

    }

    /**
     * Loads the stored friends off the main thread, then shows them and starts the server fetch.
     */
    private class RefreshList extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            // Runs the database query on a background thread.
            Cursor newCursor = Tencent.getInstance().getProfileProvider()
                    .getAllFriendsCursor(db);
            return newCursor;
        }

        @Override
        protected void onPostExecute(Cursor newCursor) {
            // changeCursor closes the cursor the adapter held before, so the close below only
            // matters when mGroupCursor differs from it.
            mAdapter.changeCursor(newCursor);
            if (mGroupCursor != null && !mGroupCursor.isClosed()) {
                mGroupCursor.close();
            }
            mGroupCursor = newCursor;
            // The server fetch starts only after the stored rows are shown, and its reply
            // re-queries the database again.
            getFriends();
        }
    }

}
