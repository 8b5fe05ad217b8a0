/*
 * Shows one user's diary feed, picked by the name passed in the launching intent, together with
 * that user's topics in a sliding side menu. Worker threads fetch JSON through WrapperInterFace
 * and parse it into DailyBean and TopicBean objects. Diary results are built in copies of the
 * lists and handed back through Utils.showList. Topic results and UI updates reach the UI thread
 * through myHandler messages. onCreate starts GetUserDiaryThread, which loads the user's info, a
 * diary page, the user's topics and the signed-in user's topics, in that order. Picking a topic,
 * pulling down or pressing refresh starts GetUserDiaryRefreshThread, pulling up loads the next
 * page, and the subscribe picker starts SubscriptionTopicThread.
 */
package com.android.dream.ibooloo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dream.ibooloo.dataparser.WrapperInterFace;
import com.android.dream.ibooloo.model.DailyBean;
import com.android.dream.ibooloo.model.TopicBean;
import com.android.dream.ibooloo.model.UserBean;
import com.android.dream.ibooloo.utils.Utils;
import com.android.dream.ibooloo.view.WheelOptionMain;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity handles the clicks of every clickable view and the item clicks of both lists,
 * telling them apart by view id. The fields below are shared between the UI thread and the worker
 * threads.
 */
public class PersonMainByNameActivity extends RootActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Intent extra key under which callers pass the name of the user to show; onCreate reads it
     * into userName.
     */
    public static String INTENT_KEY_USER_NAME = "user_name";

    /**
     * The shown user, one per screen, filled by GetUserDiaryThread.
     */
    public UserBean userBean = new UserBean();

    /**
     * Request code for CreateNewTopicActivity; onActivityResult reacts to it only when the result
     * is RESULT_OK.
     */
    private final static int REQUEST_CODE_ADD_TOPIC = 11;

    /**
     * The six constants below are the what codes of myHandler's messages; each selects one case in
     * handleMessage.
     */
    private final static int REFRESH_VIEW = 0x01;
    private final static int SHOW_PROGRESS_DIALOG = 0x02;
    private final static int DISMISS_PROGRESS_DIALOG = 0x03;
    private final static int REFRESH_TOPIC_LISTVIEW = 0x04;
    private final static int NOTIFY_LISTVIEW_CHANGE_DAILY = 0x05;
    private final static int SET_USER_INFO = 0x06;

    /**
     * Offset for GetUserDiaryRefreshThread; nothing reassigns it, so that thread always asks for
     * the first page. Paged loading in GetUserDiaryThread uses the list size instead.
     */
    private int offset = 0;
    /**
     * Page size for every diary request. A page with fewer items than this is taken as the last
     * one, and pull-up loading is then switched off.
     */
    private int limit = 20;
    /**
     * Passed unchanged, together with isUserId, to WrapperInterFace.getUserDiaryList; neither
     * field is reassigned in this class.
     */
    private String timeLine = "sender";
    private boolean isUserId = false;
    /**
     * Starts as the signed-in user's id. After the first load and after each topic pick it holds
     * the id of the chosen topic. That topic id is what diary list requests and the TOPICID extra
     * use.
     */
    private String id = IBoolooApplication.mUserBean.getId();

    /**
     * Replaced in onCreate by the intent extra. If the extra is absent it becomes null, and the
     * equalsIgnoreCase call in onCreate then throws.
     */
    private String userName = IBoolooApplication.mUserBean.getName();

    /**
     * Backing list of adapterDaily. Workers never add to it directly; they fill a copy that
     * Utils.showList hands over.
     */
    private List<DailyBean> mListDailys = new ArrayList<DailyBean>();
    /**
     * Topics of the shown user, indexed by topicChoosePosition. It is refilled on the UI thread in
     * the REFRESH_TOPIC_LISTVIEW case from a worker's copy.
     */
    private List<TopicBean> mListTopics = new ArrayList<TopicBean>();
    /**
     * Topics of the signed-in user, which are the targets offered when subscribing. A worker
     * thread fills it together with mListTopicName so that both keep the same indexes.
     */
    private List<TopicBean> mListTopicsUser = new ArrayList<TopicBean>();

    /**
     * Index into mListTopicsUser chosen in the subscribe picker and read by
     * SubscriptionTopicThread.
     */
    private int topicChoosePostionUsr = 0;

    /**
     * Names parallel to mListTopicsUser, in the same order. A position picked from these names is
     * therefore also a valid index into mListTopicsUser.
     */
    private List<String> mListTopicName = new ArrayList<String>();

    /**
     * Pull-to-refresh diary list with mListViewHead added as a header. onItemClick maps its row
     * positions to mListDailys by subtracting 2.
     */
    private PullToRefreshListView mListViewDiary;
    private ListView mListViewTopics;

    private ImageView mImageViewBack;
    private ImageView mImageViewRefresh;
    private ImageView mImageViewSubscription;

    private TextView mTextViewTitle;
    private TextView mTextViewCreateTopic;
    private TextView mTextViewChooseTopic;
    private TextView mTextViewTopicInfo;

    private LinearLayout mLinearLayoutDailys;
    private LinearLayout mLinearLayoutUser;

    private RelativeLayout relativeLayoutBottom;

    private ProgressDialog mProgressDialog;

    private TextView mTextViewUserIntro, mTextViewUserName;

    private SmartImageView mImageViewFace;

    /**
     * Header row of the diary list, holding the shown user's name, intro and face. The
     * SET_USER_INFO case fills it.
     */
    private View mListViewHead;

    /**
     * Side menu holding the topic list and the create-topic text. The topic and create-topic
     * clicks toggle it shut.
     */
    private SlidingMenu slidemenu;

    private MyAdapter adapterDaily;

    /**
     * Index into mListTopics of the topic shown in the title. It starts at 0, so the first topic
     * is shown after the first load.
     */
    private int topicChoosePosition = 0;

    /**
     * Set once a topic is picked in the menu: the list then holds that topic's diaries only.
     */
    private boolean isTopicChosen = false;

    /**
     * True when the shown user is not the signed-in one; only then is the create-topic click
     * ignored. onCreate sets it by comparing names, and REFRESH_VIEW sets it again by comparing
     * ids.
     */
    private boolean isOtherUser = false;

    /**
     * The steps run in a fixed order: the layout first, then the user name, then initViews, which
     * finds mListViewDiary, and only then the adapter that is bound to it. The first load starts
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_main_activity);
        try {
            userName = getIntent().getStringExtra(INTENT_KEY_USER_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initViews();
        // A fresh activity has no adapter yet, so this branch always runs here; the same guard
        // appears in REFRESH_VIEW.
        if (adapterDaily == null) {
            adapterDaily = new MyAdapter();
            mListViewDiary.setAdapter(adapterDaily);
        }
        mListDailys.add(new DailyBean());
        adapterDaily.notifyDataSetInvalidated();
        // onCreate runs on the UI thread, where runOnUiThread executes the runnable at once. The
        // placeholder bean added above is therefore removed before the method goes on, leaving an
        // empty list with the refresh indicator showing.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mListViewDiary.setRefreshing();
                mListDailys.clear();
                adapterDaily.notifyDataSetChanged();
            }
        });
        // Decides between own page and other user's page by comparing names without regard to
        // case. REFRESH_VIEW repeats this decision later by comparing ids.
        if (userName.equalsIgnoreCase(IBoolooApplication.mUserBean.getName())) {
            mTextViewCreateTopic.setText("+ 创建新主题");
            isOtherUser = false;
            // This assigns the application's own bean object, not a copy of it. The setters in
            // GetUserDiaryThread then also update IBoolooApplication.mUserBean.
            userBean = IBoolooApplication.mUserBean;
        } else {
            mTextViewCreateTopic.setText("");
            isOtherUser = true;
        }
        // Starts the full first load on a worker thread. The thread ends by sending the messages
        // that fill the header, the topics and the title.
        new GetUserDiaryThread(isOtherUser).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent();
            switch (v.getId()) {
                // Only the signed-in user's own page can create topics. The menu closes first, and
                // the result comes back through onActivityResult under REQUEST_CODE_ADD_TOPIC.
                case R.id.textview_create_new_topic:
                    if (!isOtherUser) {
                        slidemenu.toggle();
                        intent.setClass(PersonMainByNameActivity.this, CreateNewTopicActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_ADD_TOPIC);
                    }
                    break;
                // The name, the intro and the header layout all open the profile screen, with
                // userBean passed as a Parcelable.
                case R.id.textview_user_name:
                case R.id.linearlayout_user:
                case R.id.textview_user_intro:
                    intent.setClass(PersonMainByNameActivity.this, PersonalInformationActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putParcelable(PersonalInformationActivity.INTENT_KEY_USER_BEAN, userBean);
                    intent.putExtras(mBundle);
                    startActivity(intent);
                    break;
                case R.id.textview_choose_topic:
                    slidemenu.toggle();
                    break;
                case R.id.textview_topic_info:
                    // Both targets receive the current topic id under TOPICID. Which screen opens
                    // depends only on whether the shown user's id matches the signed-in id.
                    if (userBean.getId().equalsIgnoreCase(IBoolooApplication.mUserBean.getId())) {
                        intent.setClass(PersonMainByNameActivity.this, TopicInformationActivity.class);
                        intent.putExtra("TOPICID", id);
                        startActivity(intent);
                    } else {
                        intent.setClass(PersonMainByNameActivity.this, TopicInformationOtherActivity.class);
                        intent.putExtra("TOPICID", id);
                        startActivity(intent);
                    }
                    break;
                case R.id.imageview_back:
                    finish();
                    break;
                // Offers the signed-in user's topic names as targets to which the shown topic can
                // be subscribed.
                case R.id.imageview_subscription:
                    showOptionPicker(PersonMainByNameActivity.this, mListTopicName, v, 1);
                    break;
                // Shows the indicator first, then fetches the newest page of the current topic and
                // merges it at the top of the list.
                case R.id.imageview_refresh:
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mListViewDiary.setRefreshing();
                        }
                    });
                    new GetUserDiaryRefreshThread().start();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        System.out.println("****item click position=" + position);
        try {
            switch (parent.getId()) {
                case R.id.listview_topic:
                    // Records the pick so that REFRESH_VIEW, the refresh thread and the next paged
                    // load all use the new topic.
                    topicChoosePosition = position;
                    isTopicChosen = true;
                    this.id = mListTopics.get(position).getId();
                    // A level of "1" marks a private topic; it puts the private icon at the right
                    // of the title, and any other level clears the icons.
                    if ("1".equalsIgnoreCase(mListTopics.get(position).getLevel())) {
                        mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.index_private_icon, 0);
                    } else {
                        mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                    mTextViewTitle.setText(mListTopics.get(position).getName());
                    // REFRESH_VIEW sets the subscribe icon for the chosen topic.
                    myHandler.sendEmptyMessage(REFRESH_VIEW);
                    // Emptying the list before the fetch makes the merge in
                    // GetUserDiaryRefreshThread insert every incoming tweet. With an empty list j
                    // always equals list.size(), so [X,Y] becomes [X,Y] and nothing is trimmed.
                    mListDailys.clear();
                    adapterDaily.notifyDataSetChanged();
                    // The new topic may have more pages than the last one.
                    mListViewDiary.setMode(PullToRefreshBase.Mode.BOTH);
                    slidemenu.toggle();
                    mListViewDiary.gotop();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mListViewDiary.setRefreshing();
                        }
                    });
                    new GetUserDiaryRefreshThread().start();
                    break;
                // Diary rows are matched by this id. The code treats the first two positions as
                // rows that are not diaries, so position 2 maps to index 0, and a click above it
                // yields a negative index whose exception is caught below.
                case android.R.id.list:
                    Intent intent = new Intent();
                    intent.setClass(PersonMainByNameActivity.this, DailyViewActivity.class);
                    intent.putExtra(DailyViewActivity.INTENT_KEY_DAILY_ID, mListDailys.get(position - 2).getId());
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_TOPIC:
                    try {
                        new GetTopicsThread().start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Must run after setContentView, because every lookup here searches that layout. The menu must
     * also be attached and given its layout before its topic list and create-topic text can be
     * found.
     */
    private void initViews() {
        mListViewDiary = (PullToRefreshListView) findViewById(R.id.listview_my_diary);
        mListViewDiary.setOnItemClickListener(this);
        // Pull-down merges the newest first page at the top of the list. Pull-up appends the next
        // page, using the current list size as the offset.
        mListViewDiary.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                new GetUserDiaryRefreshThread().start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-up also reloads the user info and both topic lists, because
                // GetUserDiaryThread always runs all of its steps.
                new GetUserDiaryThread(false).start();
            }
        });

        mTextViewChooseTopic = (TextView) findViewById(R.id.textview_choose_topic);
        slidemenu = new SlidingMenu(this);
        slidemenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // A scroll scale of 0 keeps the menu still while the content slides over it, and the
        // behind offset leaves 100 pixels of the content in view.
        slidemenu.setBehindScrollScale(0);
        slidemenu.setBehindOffset(100);

        slidemenu.setFadeDegree(0.35f);
        // SLIDING_CONTENT makes the menu slide the content area only, leaving the window decor in
        // place.
        slidemenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidemenu.setMenu(R.layout.slide_menu_activity);
        mListViewTopics = (ListView) slidemenu.getMenu().findViewById(R.id.listview_topic);
        mTextViewCreateTopic = (TextView) slidemenu.getMenu().findViewById(R.id.textview_create_new_topic);
        mListViewTopics.setOnItemClickListener(this);

        mTextViewTopicInfo = (TextView) findViewById(R.id.textview_topic_info);

        mLinearLayoutDailys = (LinearLayout) findViewById(R.id.linearlayout_dailys);

        mTextViewTitle = (TextView) findViewById(R.id.textview_title);
        mImageViewBack = (ImageView) findViewById(R.id.imageview_back);
        mImageViewRefresh = (ImageView) findViewById(R.id.imageview_refresh);
        mImageViewSubscription = (ImageView) findViewById(R.id.imageview_subscription);

        relativeLayoutBottom = (RelativeLayout) findViewById(R.id.relativelayout_person_main_bottom);

        // The header is built here and added at the end of this method, which is before onCreate
        // sets the adapter; older ListView versions accept headers only before setAdapter.
        mListViewHead = LayoutInflater.from(this).inflate(R.layout.list_item_head_person_main_activity, null);
        mTextViewUserName = (TextView) mListViewHead.findViewById(R.id.textview_user_name);
        mTextViewUserIntro = (TextView) mListViewHead.findViewById(R.id.textview_user_intro);
        mImageViewFace = (SmartImageView) mListViewHead.findViewById(R.id.imageview_face);
        mLinearLayoutUser = (LinearLayout) mListViewHead.findViewById(R.id.linearlayout_user);

        mTextViewChooseTopic.setOnClickListener(this);
        mTextViewCreateTopic.setOnClickListener(this);
        mTextViewTopicInfo.setOnClickListener(this);
        mLinearLayoutUser.setOnClickListener(this);
        mImageViewBack.setOnClickListener(this);
        mImageViewRefresh.setOnClickListener(this);
        mImageViewSubscription.setOnClickListener(this);
        mTextViewUserName.setOnClickListener(this);
        mTextViewUserIntro.setOnClickListener(this);

        // Bold is drawn by the paint rather than by a typeface, so it works with whatever font the
        // view already has.
        TextPaint tp = mTextViewUserName.getPaint();
        tp.setFakeBoldText(true);
        mListViewDiary.addHeaderView(mListViewHead);
    }

    /**
     * Builds a popup 260 pixels high whose content view is found in the given activity, and lets
     * WheelOptionMain fill it with the options. Confirming records the picked index and starts
     * SubscriptionTopicThread; cancelling only closes the popup.
     */
    public void showOptionPicker(Activity context, List<String> selected, View v, int type) {
        final PopupWindow dialog;
        dialog = new PopupWindow(context.findViewById(R.id.imageview_subscription),
                ViewGroup.LayoutParams.MATCH_PARENT, 260);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.wheel_option_layout, null);

        final WheelOptionMain main = new WheelOptionMain(dialog, view);
        main.showOptionPicker(context, v, selected);
        Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);

        btn_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    main.getChosenOption();
                    // The picked position indexes mListTopicsUser directly, which holds because
                    // the options came from mListTopicName, built in the same order.
                    topicChoosePostionUsr = main.getChoosePosition();
                    new SubscriptionTopicThread().start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the try, so the popup closes even when reading the choice or starting
                // the thread throws.
                dialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sleeps two seconds off the UI thread, then ends the pull-to-refresh indicator in
     * onPostExecute on the UI thread.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return new String[]{};
        }

        @Override
        protected void onPostExecute(String[] result) {
            mListViewDiary.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    /**
     * Rows of the side menu's topic list, one per entry of mListTopics. getItem and getItemId both
     * return the position itself rather than a bean.
     */
    private class MyAdapterTopic extends BaseAdapter {

        @Override
        public int getCount() {
            return mListTopics == null ? 0 : mListTopics.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Null observers are skipped because the base class would reject them with an exception.
         */
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused as it is, and its private icon visibility is set again
            // below.
            if (convertView == null) {
                view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_topic, null);
            } else {
                view = convertView;
            }
            HolderViewTopic holderView = new HolderViewTopic();
            holderView.mTextViewTopicNamic = (TextView) view.findViewById(R.id.textview_item_topic_name);
            holderView.mImageViewPrivate = (ImageView) view.findViewById(R.id.imageview_private);
            try {
                TopicBean topicBean = mListTopics.get(position);
                holderView.mTextViewTopicNamic.setText(topicBean.getName());
                // INVISIBLE rather than GONE keeps the icon's space, so topic names stay aligned
                // whether or not a topic is private.
                if ("1".equalsIgnoreCase(topicBean.getLevel())) {
                    holderView.mImageViewPrivate.setVisibility(View.VISIBLE);
                } else {
                    holderView.mImageViewPrivate.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    private class HolderViewTopic {
        private TextView mTextViewTopicNamic;
        private ImageView mImageViewPrivate;
    }

    /**
     * Rows of the diary list, one per entry of mListDailys. A reposted diary also fills a nested
     * block with the original post.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListDailys == null ? 0 : mListDailys.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_diary_face_big, null);
            } else {
                view = convertView;
            }
            HolderView holderView = new HolderView();
            holderView.mImageViewFace = (SmartImageView) view.findViewById(R.id.imageview_item_face);
            holderView.mTextViewNameAndTopic = (TextView) view.findViewById(R.id.textview_item_name_and_topic);
            holderView.mTextViewContent = (TextView) view.findViewById(R.id.textview_item_diary_content);
            holderView.mTextViewTime = (TextView) view.findViewById(R.id.textview_item_diary_time);
            holderView.mTextViewFavorite = (TextView) view.findViewById(R.id.textview_item_favortite);
            holderView.mTextViewRetweet = (TextView) view.findViewById(R.id.textview_item_retweet);
            holderView.mTextViewComment = (TextView) view.findViewById(R.id.textview_item_comment);
            holderView.mImageViewFavorite = (ImageView) view.findViewById(R.id.imageview_item_favorite);
            holderView.mImageViewRetweet = (ImageView) view.findViewById(R.id.imageview_item_retweet);
            holderView.mImageViewComment = (ImageView) view.findViewById(R.id.imageview_item_comment);
            holderView.mImageViewPicture = (SmartImageView) view.findViewById(R.id.imageview_item_picture);

            holderView.mLinearLayoutDailyParent = (LinearLayout) view.findViewById(R.id.linearlayout_daily_parent);
            holderView.mTextViewNameAndTopicParent = (TextView) view.findViewById(R.id.textview_item_name_and_topic_parent);
            holderView.mTextViewContentParent = (TextView) view.findViewById(R.id.textview_item_diary_content_parent);
            holderView.mTextViewTimeParent = (TextView) view.findViewById(R.id.textview_item_diary_time_parent);
            holderView.mTextViewCommentParent = (TextView) view.findViewById(R.id.textview_item_comment_parent);
            holderView.mTextViewRetweetParent = (TextView) view.findViewById(R.id.textview_item_retweet_parent);
            holderView.mImageViewPictureParent = (SmartImageView) view.findViewById(R.id.imageview_item_picture_parent);

            // Each section below sits inside this outer try, so one bad bean leaves the rest of
            // that row as it was and only prints the error.
            try {
                holderView.mTextViewNameAndTopic.getPaint().setFakeBoldText(true);
                holderView.mTextViewNameAndTopicParent.getPaint().setFakeBoldText(true);
                DailyBean dailyBean = mListDailys.get(position);
                holderView.mTextViewNameAndTopic.setText(dailyBean.getUserName() + " | " + dailyBean.getChannelName() + ":");
                holderView.mTextViewTime.setText(dailyBean.getMsgAt());
                holderView.mTextViewFavorite.setText(dailyBean.getClike());
                holderView.mTextViewRetweet.setText(dailyBean.getCretweet());
                holderView.mTextViewComment.setText(dailyBean.getCremark());
                String content = dailyBean.getContent();
                if (content.contains("<img src=\"") && content.contains("\" /></a></div>")) {
                    holderView.mImageViewPicture.setVisibility(View.VISIBLE);
                    String picUrl = content.substring(content.indexOf("<img src=\"") + 10, content.indexOf("\" /></a></div>"));
                    // fileName only feeds the log line below.
                    String fileName = picUrl.substring(picUrl.lastIndexOf("/") + 1);
                    System.out.println("***pic url =" + picUrl + ", file name=" + fileName);
                    Utils.load_thumb(holderView.mImageViewPicture, picUrl);
                } else {
                    holderView.mImageViewPicture.setVisibility(View.GONE);
                }
                // Pictures are removed before parsing, so the text shows no images, and link
                // underlines are removed from the parsed result.
                holderView.mTextViewContent.setText(Utils.removeUnderlines(Html.fromHtml(Utils.removePictures(dailyBean.getContent()))));
                // Content that is empty or only whitespace hides the text view, leaving just the
                // name, time and counts.
                if ("".equalsIgnoreCase(dailyBean.getContent().trim())) {
                    holderView.mTextViewContent.setVisibility(View.GONE);
                } else {
                    holderView.mTextViewContent.setVisibility(View.VISIBLE);
                }

                // 转发文章
                try {
                    // Recycled rows keep the visibility of whatever diary they showed last, so
                    // both branches set every affected view. A repost hides the outer favorite and
                    // retweet counts and shows the nested block.
                    if (null != dailyBean.getParentDailyBean()) {
                        holderView.mLinearLayoutDailyParent.setVisibility(View.VISIBLE);
                        holderView.mTextViewFavorite.setVisibility(View.GONE);
                        holderView.mTextViewRetweet.setVisibility(View.GONE);
                        holderView.mImageViewFavorite.setVisibility(View.GONE);
                        holderView.mImageViewRetweet.setVisibility(View.GONE);
                        DailyBean parentDailyBean = dailyBean.getParentDailyBean();
                        holderView.mTextViewNameAndTopicParent.setText(parentDailyBean.getUserName() + " | " + parentDailyBean.getChannelName() + ":");
                        holderView.mTextViewTimeParent.setText(parentDailyBean.getMsgAt());
                        holderView.mTextViewRetweetParent.setText(parentDailyBean.getCretweet());
                        holderView.mTextViewCommentParent.setText(parentDailyBean.getCremark());
                        String content2 = parentDailyBean.getContent();
                        // The original post's picture is found with the same markers and offset as
                        // above.
                        if (content2.contains("<img src=\"") && content2.contains("\" /></a></div>")) {
                            holderView.mImageViewPictureParent.setVisibility(View.VISIBLE);
                            String picUrl = content2.substring(content2.indexOf("<img src=\"") + 10, content2.indexOf("\" /></a></div>"));
                            String fileName = picUrl.substring(picUrl.lastIndexOf("/") + 1);
                            System.out.println("***pic url =" + picUrl + ", file name=" + fileName);
                            Utils.load_thumb(holderView.mImageViewPictureParent, picUrl);
                        } else {
                            holderView.mImageViewPictureParent.setVisibility(View.GONE);
                        }
                        holderView.mTextViewContentParent.setText(Utils.removeUnderlines(Html.fromHtml(Utils.removePictures(parentDailyBean.getContent()))));
                    } else {
                        holderView.mLinearLayoutDailyParent.setVisibility(View.GONE);
                        holderView.mTextViewFavorite.setVisibility(View.VISIBLE);
                        holderView.mTextViewRetweet.setVisibility(View.VISIBLE);
                        holderView.mImageViewFavorite.setVisibility(View.VISIBLE);
                        holderView.mImageViewRetweet.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Utils.load_face(holderView.mImageViewFace, dailyBean.getUserFace());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Holds the views of one diary row. getView builds a new holder and looks every view up again
     * on each call.
     */
    private class HolderView {
        private ImageView mImageViewFavorite;
        private ImageView mImageViewRetweet;
        private ImageView mImageViewComment;
        private TextView mTextViewNameAndTopic;
        private TextView mTextViewContent;
        private TextView mTextViewTime;
        private TextView mTextViewFavorite;
        private TextView mTextViewRetweet;
        private TextView mTextViewComment;
        private SmartImageView mImageViewFace;
        private SmartImageView mImageViewPicture;

        // 转发
        private LinearLayout mLinearLayoutDailyParent;
        private TextView mTextViewNameAndTopicParent;
        private TextView mTextViewContentParent;
        private TextView mTextViewTimeParent;
        private TextView mTextViewRetweetParent;
        private TextView mTextViewCommentParent;
        private SmartImageView mImageViewPictureParent;
    }

    // 加载最新日记，话题列表，用户信息
    private class GetUserDiaryThread extends Thread {
        private boolean isLoadUserInfo;

        public GetUserDiaryThread(boolean isLoadUserInfo) {
            this.isLoadUserInfo = isLoadUserInfo;
        }

        @Override
        public void run() {
            super.run();
            // The worker fills a copy; the UI thread takes it and tells the adapter in one step.
            final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
            final List<TopicBean> listTopics = new ArrayList<TopicBean>(mListTopics);
            // 用户信息
            try {
                // The size of the copy is the offset, so each call fetches the page after the rows
                // already shown; with 20 rows shown it asks for offset 20 and limit 20.
                String result = WrapperInterFace.getUserInfoAllByName(PersonMainByNameActivity.this, userName, list.size(), limit);
                if (null != result && !"".equals(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    // A "normal" key means the server sent a notice instead of data. Its text is
                    // shown as a toast, and the user bean and diary list stay unchanged.
                    if (!jsonObject.has("normal")) {
                        JSONObject jsonObjectResult = (JSONObject) jsonObject.get("result");
                        JSONObject jsonObjectInfo = (JSONObject) jsonObjectResult.get("info");
                        JSONObject jsonObjectTweets = (JSONObject) jsonObjectResult.get("tweets");
                        JSONArray jsonArrayTweets = (JSONArray) jsonObjectTweets.get("tweets");
                        // A chosen topic's list goes on with that topic's next page instead.
                        if (isTopicChosen) {
                            // This request fetches its own page with the same offset; the tweets
                            // from the user info call above are then discarded.
                            jsonArrayTweets = (JSONArray) new JSONObject(WrapperInterFace.getUserDiaryList(PersonMainByNameActivity.this, id, list.size(), limit, timeLine, isUserId)).getJSONObject("result").get("tweets");
                        }
                        userBean.setFace(jsonObjectInfo.getString("face"));
                        userBean.setName(jsonObjectInfo.getString("name"));
                        userBean.setTimelineSenderCount(jsonObjectInfo.getString("timeline_sender_count"));
                        userBean.setId(jsonObjectInfo.getString("id"));
                        userBean.setChannelCount(jsonObjectInfo.getString("channel_count"));
                        userBean.setFollowCount(jsonObjectInfo.getString("follower_count"));
                        userBean.setTags(jsonObjectInfo.getString("tags"));
                        userBean.setUserFollowerCount(jsonObjectInfo.getString("user_follower_count"));
                        userBean.setUserFollowingCount(jsonObjectInfo.getString("user_following_count"));
                        userBean.setIntro(jsonObjectInfo.getString("intro"));
                        // Each tweet becomes a DailyBean appended to the end of the copy, after
                        // the rows already loaded.
                        for (int i = 0; i < jsonArrayTweets.length(); i++) {
                            DailyBean dailyBean = new DailyBean();
                            JSONObject jsonObjectTweet = (JSONObject) jsonArrayTweets.get(i);
                            dailyBean.setId(jsonObjectTweet.getString("id"));
                            dailyBean.setDel(jsonObjectTweet.getString("del"));
                            dailyBean.setLevel(jsonObjectTweet.getString("level"));
                            dailyBean.setParentId(jsonObjectTweet.getString("parent_id"));
                            dailyBean.setCremark(jsonObjectTweet.getString("cremark"));
                            dailyBean.setCretweet(jsonObjectTweet.getString("cretweet"));
                            dailyBean.setClike(jsonObjectTweet.getString("clike"));
                            dailyBean.setReaderLikeStatus(jsonObjectTweet.getString("reader_like_status"));
                            dailyBean.setMsgAt(jsonObjectTweet.getString("msg_at"));
                            dailyBean.setContent(jsonObjectTweet.getString("content"));
                            dailyBean.setUserId(jsonObjectTweet.getString("user_id"));
                            dailyBean.setUserName(jsonObjectTweet.getString("user_name"));
                            dailyBean.setUserFace(jsonObjectTweet.getString("user_face"));
                            dailyBean.setChannelId(jsonObjectTweet.getString("channel_id"));
                            dailyBean.setChannelName(jsonObjectTweet.getString("channel_name"));
                            // The parent is parsed in its own try, so a malformed parent drops
                            // only the nested repost while the tweet itself is still added below.
                            try {
                                //  parent
                                if (jsonObjectTweet.has("parent")) {
                                    DailyBean parentDailyBean = new DailyBean();
                                    JSONObject jsonObject2 = (JSONObject) jsonObjectTweet.get("parent");
                                    parentDailyBean.setId(jsonObject2.getString("id"));
                                    parentDailyBean.setDel(jsonObject2.getString("del"));
                                    parentDailyBean.setLevel(jsonObject2.getString("level"));
                                    parentDailyBean.setParentId(jsonObject2.getString("parent_id"));
                                    parentDailyBean.setCremark(jsonObject2.getString("cremark"));
                                    parentDailyBean.setCretweet(jsonObject2.getString("cretweet"));
                                    parentDailyBean.setClike(jsonObject2.getString("clike"));
                                    parentDailyBean.setReaderLikeStatus(jsonObject2.getString("reader_like_status"));
                                    parentDailyBean.setMsgAt(jsonObject2.getString("msg_at"));
                                    parentDailyBean.setContent(jsonObject2.getString("content"));
                                    parentDailyBean.setUserId(jsonObject2.getString("user_id"));
                                    parentDailyBean.setUserName(jsonObject2.getString("user_name"));
                                    parentDailyBean.setUserFace(jsonObject2.getString("user_face"));
                                    parentDailyBean.setChannelId(jsonObject2.getString("channel_id"));
                                    parentDailyBean.setChannelName(jsonObject2.getString("channel_name"));
                                    dailyBean.setParentDailyBean(parentDailyBean);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            list.add(dailyBean);
                        }
                        // Fewer than 20 tweets, including none, means no further page. The list is
                        // limited to pull-down, which also turns off the pull-up that starts this
                        // thread.
                        if (jsonArrayTweets.length() == 0 || jsonArrayTweets.length() < limit) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mListViewDiary.onRefreshComplete();
                                    mListViewDiary.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }
                            });
                        }
                    } else {
                        // The notice text is re-decoded as UTF-8 from its default-charset bytes
                        // and stripped of every "::" before the toast shows it.
                        final String message = new String(jsonObject.getString("normal").getBytes(), "UTF-8").replace("::", "");
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Utils.showTost(PersonMainByNameActivity.this, message);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent whether or not the step above worked, so the header is filled either way.
            myHandler.sendEmptyMessage(SET_USER_INFO);
            // 话题
            try {
                // Uses userBean's id as set by the step above. If that step failed, it uses
                // whatever id this screen's bean held before.
                String result = WrapperInterFace.getTopics(PersonMainByNameActivity.this, userBean.getId());
                if (null != result && !"".equals(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = (JSONArray) jsonObject.get("result");
                    // The copy is emptied only after the response parses as an object with a
                    // result array. A failed request therefore leaves the old topics in the copy
                    // and shows a toast.
                    listTopics.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        TopicBean topicBean = new TopicBean();
                        JSONObject jsonObjectTopic = (JSONObject) jsonArray.get(i);
                        topicBean.setLevel(jsonObjectTopic.getString("level"));
                        topicBean.setName(jsonObjectTopic.getString("name"));
                        topicBean.setId(jsonObjectTopic.getString("id"));
                        topicBean.setFid(jsonObjectTopic.getString("fid"));
                        listTopics.add(topicBean);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Utils.showTost(PersonMainByNameActivity.this, "网络不给力哦!");
                    }
                });
            }
            // The copy travels as msg.obj, and the UI thread moves it into mListTopics before
            // binding a new adapter.
            myHandler.obtainMessage(REFRESH_TOPIC_LISTVIEW, listTopics).sendToTarget();
            // 当前用户话题
            try {
                String result = WrapperInterFace.getTopics(PersonMainByNameActivity.this, IBoolooApplication.mUserBean.getId());
                if (null != result && !"".equals(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = (JSONArray) jsonObject.get("result");
                    // Both lists are cleared and refilled together on this worker thread, which
                    // keeps each name at the same index as its bean.
                    mListTopicsUser.clear();
                    mListTopicName.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        TopicBean topicBean = new TopicBean();
                        JSONObject jsonObjectTopic = (JSONObject) jsonArray.get(i);
                        topicBean.setLevel(jsonObjectTopic.getString("level"));
                        topicBean.setName(jsonObjectTopic.getString("name"));
                        topicBean.setId(jsonObjectTopic.getString("id"));
                        topicBean.setFid(jsonObjectTopic.getString("fid"));
                        mListTopicsUser.add(topicBean);
                        mListTopicName.add(jsonObjectTopic.getString("name"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // After the first load, id becomes the chosen topic's id, so later refreshes and
                // paged loads fetch that topic's diaries. If there is no topic at that index, id
                // keeps its previous value.
                id = listTopics.get(topicChoosePosition).getId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mListViewDiary.onRefreshComplete();
                }
            });
            // Messages are handled in the order they were sent, so REFRESH_VIEW below reads
            // mListTopics as already replaced by the REFRESH_TOPIC_LISTVIEW message sent earlier.
            Utils.showList(PersonMainByNameActivity.this, mListDailys, list, adapterDaily);
            myHandler.sendEmptyMessage(REFRESH_VIEW);
            myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
        }
    }

    // 加载最新日记
    private class GetUserDiaryRefreshThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The worker fills a copy; the UI thread takes it and tells the adapter in one step.
            final List<DailyBean> list = new ArrayList<DailyBean>(mListDailys);
            try {
                String result = WrapperInterFace.getUserDiaryList(PersonMainByNameActivity.this, id, offset, limit, timeLine, isUserId);
                if (null != result && !"".equals(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonObjectResult = (JSONObject) jsonObject.get("result");
                    JSONArray jsonObjectTweets = (JSONArray) jsonObjectResult.get("tweets");
                    int i = 0;
                    // Merge newly fetched tweets into the top of the list. For each incoming
                    // tweet i, look for its id from index i onward, since indexes below i hold
                    // tweets inserted in earlier turns of this loop. An unknown id is inserted at
                    // i; the first known id ends the loop. Example: list [A,B,C] and incoming
                    // [X,Y,A] insert X and Y, stop at A, and give [X,Y,A,B,C].
                    for (i = 0; i < jsonObjectTweets.length(); i++) {
                        JSONObject jsonObjectTweet = (JSONObject) jsonObjectTweets.get(i);
                        int j = i;
                        for (j = i; j < list.size(); j++) {
                            if (list.get(j).getId().equalsIgnoreCase(jsonObjectTweet.getString("id"))) {
                                break;
                            }
                        }
                        System.out.println("***mlistdaily size=" + list.size() + ",j=" + j);
                        // j reached the end without a match, so the tweet is new and is inserted
                        // at position i, above the older rows.
                        if (j == list.size()) {
                            DailyBean dailyBean = new DailyBean();
                            dailyBean.setId(jsonObjectTweet.getString("id"));
                            dailyBean.setDel(jsonObjectTweet.getString("del"));
                            dailyBean.setLevel(jsonObjectTweet.getString("level"));
                            dailyBean.setParentId(jsonObjectTweet.getString("parent_id"));
                            dailyBean.setCremark(jsonObjectTweet.getString("cremark"));
                            dailyBean.setCretweet(jsonObjectTweet.getString("cretweet"));
                            dailyBean.setClike(jsonObjectTweet.getString("clike"));
                            dailyBean.setReaderLikeStatus(jsonObjectTweet.getString("reader_like_status"));
                            dailyBean.setMsgAt(jsonObjectTweet.getString("msg_at"));
                            dailyBean.setContent(jsonObjectTweet.getString("content"));
                            dailyBean.setUserId(jsonObjectTweet.getString("user_id"));
                            dailyBean.setUserName(jsonObjectTweet.getString("user_name"));
                            dailyBean.setUserFace(jsonObjectTweet.getString("user_face"));
                            dailyBean.setChannelId(jsonObjectTweet.getString("channel_id"));
                            dailyBean.setChannelName(jsonObjectTweet.getString("channel_name"));
                            System.out.println("***add---->" + jsonObjectTweet.getString("content"));
                            try {
                                //  parent
                                if (jsonObjectTweet.has("parent")) {
                                    DailyBean parentDailyBean = new DailyBean();
                                    JSONObject jsonObject2 = (JSONObject) jsonObjectTweet.get("parent");
                                    parentDailyBean.setId(jsonObject2.getString("id"));
                                    parentDailyBean.setDel(jsonObject2.getString("del"));
                                    parentDailyBean.setLevel(jsonObject2.getString("level"));
                                    parentDailyBean.setParentId(jsonObject2.getString("parent_id"));
                                    parentDailyBean.setCremark(jsonObject2.getString("cremark"));
                                    parentDailyBean.setCretweet(jsonObject2.getString("cretweet"));
                                    parentDailyBean.setClike(jsonObject2.getString("clike"));
                                    parentDailyBean.setReaderLikeStatus(jsonObject2.getString("reader_like_status"));
                                    parentDailyBean.setMsgAt(jsonObject2.getString("msg_at"));
                                    parentDailyBean.setContent(jsonObject2.getString("content"));
                                    parentDailyBean.setUserId(jsonObject2.getString("user_id"));
                                    parentDailyBean.setUserName(jsonObject2.getString("user_name"));
                                    parentDailyBean.setUserFace(jsonObject2.getString("user_face"));
                                    parentDailyBean.setChannelId(jsonObject2.getString("channel_id"));
                                    parentDailyBean.setChannelName(jsonObject2.getString("channel_name"));
                                    dailyBean.setParentDailyBean(parentDailyBean);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            list.add(i, dailyBean);
                        } else {
                            break;
                        }
                    }
                    // When every fetched tweet was new, the older rows after them are dropped. For
                    // example, [A,B,C] with incoming [X,Y] becomes [X,Y,A,B,C], and clearing from
                    // index 2 leaves [X,Y]. An empty response leaves i at 0, and nothing is
                    // cleared.
                    if (i == jsonObjectTweets.length()) {
                        if (i != 0) {
                            list.subList(i, list.size()).clear();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Utils.showTost(PersonMainByNameActivity.this, "网络不给力哦!");
                    }
                });
            }
            // Handing over the copy comes first; NOTIFY_LISTVIEW_CHANGE_DAILY then redraws the
            // list and ends the indicator.
            Utils.showList(PersonMainByNameActivity.this, mListDailys, list, adapterDaily);
            myHandler.sendEmptyMessage(NOTIFY_LISTVIEW_CHANGE_DAILY);
            myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
        }
    }

    /**
     * Subscribes the shown topic, mListTopics at topicChoosePosition, into the signed-in user's
     * topic at topicChoosePostionUsr. Success requires a result field equal to "true", ignoring
     * case.
     */
    private class SubscriptionTopicThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The dialog text travels in msg.obj, which the SHOW_PROGRESS_DIALOG case casts to
            // String.
            Message msg = new Message();
            msg.what = SHOW_PROGRESS_DIALOG;
            msg.obj = "数据获取中...";
            myHandler.sendMessage(msg);

            boolean isSuccessful = false;
            try {
                String result = WrapperInterFace.subscriptionTopic(
                        PersonMainByNameActivity.this,
                        mListTopics.get(topicChoosePosition).getId(),
                        mListTopicsUser.get(topicChoosePostionUsr).getId());
                if (null != result && !"".equals(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    String flag = jsonObject.getString("result");
                    if ("true".equalsIgnoreCase(flag)) {
                        isSuccessful = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Looper.prepare();
            if (isSuccessful) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Utils.showTost(PersonMainByNameActivity.this, "订阅成功");
                        mImageViewSubscription.setVisibility(View.GONE);
                        // Setting fid to the target id makes the fid check in REFRESH_VIEW keep
                        // the subscribe icon hidden for this topic afterwards.
                        mListTopics.get(topicChoosePosition).setFid(
                                mListTopicsUser.get(topicChoosePostionUsr).getId());
                    }
                });
            } else {
                Utils.showTost(PersonMainByNameActivity.this, "订阅失败");
            }
            // Sent on both outcomes, so the dialog, which cannot be cancelled, is closed either
            // way.
            myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
        }
    }

    /**
     * Posts show, rebind and dismiss messages, in that order; the UI thread handles them in that
     * same order.
     */
    private class GetTopicsThread extends Thread {
        @Override
        public void run() {
            super.run();
            Message msg = new Message();
            msg.what = SHOW_PROGRESS_DIALOG;
            msg.obj = "数据获取中...";
            myHandler.sendMessage(msg);
            myHandler.sendEmptyMessage(REFRESH_TOPIC_LISTVIEW);
            myHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);
        }
    }

    /**
     * Created while the activity is being constructed on the UI thread, so it is bound to the main
     * looper, and every case runs on the UI thread even when a worker sends the message.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_VIEW:
                    try {
                        // Own or other page is decided again by comparing ids, now that the user
                        // bean has been filled from the server.
                        if (userBean.getId().equalsIgnoreCase(IBoolooApplication.mUserBean.getId())) {
                            mTextViewCreateTopic.setText("+ 创建新主题");
                            isOtherUser = false;
                        } else {
                            mTextViewCreateTopic.setText("");
                            isOtherUser = true;
                        }
                        if (adapterDaily == null) {
                            adapterDaily = new MyAdapter();
                            mListViewDiary.setAdapter(adapterDaily);
                        } else {
                            adapterDaily.notifyDataSetChanged();
                        }
                        // Title, private icon and subscribe icon all come from mListTopics at
                        // topicChoosePosition. When there is no topic at that index, the exception
                        // skips the rest of this case.
                        mTextViewTitle.setText(mListTopics.get(topicChoosePosition).getName());
                        if ("1".equalsIgnoreCase(mListTopics.get(topicChoosePosition).getLevel())) {
                            mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.index_private_icon, 0);
                        } else {
                            mTextViewTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                        // The subscribe icon appears only for another user's topic whose fid is
                        // "0".
                        if ("0".equalsIgnoreCase(mListTopics.get(topicChoosePosition).getFid())
                                && !userBean.getId().equalsIgnoreCase(IBoolooApplication.mUserBean.getId())) {
                            mImageViewSubscription.setVisibility(View.VISIBLE);
                        } else {
                            mImageViewSubscription.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SHOW_PROGRESS_DIALOG:
                    try {
                        // Any earlier dialog is closed and dropped first, so at most one progress
                        // dialog exists at a time.
                        if (mProgressDialog != null) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            mProgressDialog = null;
                        }
                        mProgressDialog = new ProgressDialog(PersonMainByNameActivity.this);
                        mProgressDialog.setIndeterminate(true);
                        // The dialog cannot be cancelled by the user; only a
                        // DISMISS_PROGRESS_DIALOG message closes it.
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setMessage((String) msg.obj);
                        mProgressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case DISMISS_PROGRESS_DIALOG:
                    try {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REFRESH_TOPIC_LISTVIEW:
                    try {
                        // A loader's filled copy is taken here, where the list gets its new
                        // adapter; GetTopicsThread sends none and rebinds the list as it is.
                        if (msg.obj != null) {
                            mListTopics.clear();
                            mListTopics.addAll((List<TopicBean>) msg.obj);
                        }
                        mListViewTopics.setAdapter(new MyAdapterTopic());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case NOTIFY_LISTVIEW_CHANGE_DAILY:
                    try {
                        // The list is redrawn first, and then the pull-to-refresh indicator is
                        // ended.
                        if (null != adapterDaily && null != mListViewDiary) {
                            adapterDaily.notifyDataSetChanged();
                        }
                        mListViewDiary.onRefreshComplete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SET_USER_INFO:
                    try {
                        // Fills the list header from userBean, which may show earlier data if the
                        // fetch failed.
                        mTextViewUserName.setText(userBean.getName());
                        mTextViewUserIntro.setText(userBean.getIntro());
                        Utils.load_face(mImageViewFace, userBean.getFace());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
