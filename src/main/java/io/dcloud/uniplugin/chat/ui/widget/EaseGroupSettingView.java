/*
 * Builds the chat settings panel: a grid of member avatars followed by add and reduce tiles, plus
 * rows for renaming the group, the exit button, clearing history and pinning the conversation. A
 * presenter is attached with setPresenter and must be set before init, which reads it to fill in
 * the group name and pin icon and then asks it to load data. Loaded contacts arrive through the
 * IGroupSettingView callbacks and replace the adapter's member list. Clicks are forwarded to an
 * optional ISettingGroupPageListener, while the pin switch also updates ChatService itself.
 */
package io.dcloud.uniplugin.chat.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.dcloud.uniplugin.base.UtilTools;
import io.dcloud.uniplugin.chat.bean.Contact;
import io.dcloud.uniplugin.chat.services.ChatService;
import io.dcloud.uniplugin.chat.services.EaseGroupLoadDataPresenter;
import io.dcloud.uniplugin.chat.ui.listeners.IGroupSettingView;
import io.dcloud.uniplugin.chat.ui.listeners.ISettingGroupPageListener;

import java.util.ArrayList;
import java.util.List;

import uni.dcloud.io.uniplugin_module.R;

public class EaseGroupSettingView extends LinearLayout implements IGroupSettingView {
    private Context mContext;
    
    /**
     * Action tiles shown after the members: always an add tile, and a reduce tile only for groups;
     * rebuilt by setValueForTokenList on each init and read directly by the adapter.
     */
    private List<Contact> tokenList = new ArrayList<>();
    private UserListAdapter mAdapter;
    private ExpandGridView gridView;

    private RelativeLayout mChangeGroupNameLayout;
    private TextView groupNameTv;
    private Button btn_exit_grp;//退出按钮
    private RelativeLayout clearView;//清楚聊天记录
    private ImageView iv_switch_unchattotop;//置顶聊天
    private ISettingGroupPageListener settingGroupPageListener;
    private boolean isGroup;
    private EaseGroupLoadDataPresenter presenter;

    public EaseGroupSettingView(Context context) {
        this(context, null);
    }

    public EaseGroupSettingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EaseGroupSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the layout into this view itself, so the findViewById calls in initViews search
        // its children; both must run before initListener attaches click handlers to those views.
        LayoutInflater.from(context).inflate(R.layout.chat_screen_settings, this);
        mContext = context;
        initViews();
        initListener();
    }

    private void initViews() {
        gridView = findViewById(R.id.chat_screen_settings_user_list);
        groupNameTv = (TextView) this.findViewById(R.id.tv_groupname);
        mChangeGroupNameLayout = (RelativeLayout) findViewById(R.id.re_change_groupname);
        btn_exit_grp = (Button) findViewById(R.id.btn_exit_grp);
        clearView = findViewById(R.id.re_clear);
        iv_switch_unchattotop = (ImageView) findViewById(R.id.iv_switch_unchattotop);
        mAdapter = new UserListAdapter();
        gridView.setAdapter(mAdapter);
    }

    /**
     * Set by init; the click handlers read it at click time, so they act on whatever conversation
     * the last init call named.
     */
    private String conversitionID;

    /**
     * Order matters: isGroup must be stored before setValueForTokenList decides whether to add the
     * reduce tile, and setPresenter must already have been called because setGroupNameWidget (for
     * groups) and isChatInTop use presenter directly.
     */
    public void init(boolean isGroup, String conversitionID) {
        this.isGroup = isGroup;
        this.conversitionID = conversitionID;
        setValueForTokenList();
        setGroupNameWidget(isGroup, conversitionID);
        isChatInTop();
        loadData();
    }

    private void initListener() {
        mChangeGroupNameLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (settingGroupPageListener != null) {
                    settingGroupPageListener.clickChangeGroupName();
                }
            }
        });

        btn_exit_grp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingGroupPageListener != null) {
                    settingGroupPageListener.deleteGroupAction(conversitionID);
                }
            }
        });

        clearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingGroupPageListener != null) {
                    settingGroupPageListener.clearCacheAction(conversitionID);
                }
            }
        });

        iv_switch_unchattotop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty conversation id is ignored, leaving both the icon and the pin state
                // unchanged.
                if (UtilTools.isEmpty(conversitionID)) {
                    return;
                }
                // Flips the pin state from what ChatService reports now, not from the icon: a
                // pinned chat gets the close icon and is unpinned, otherwise it gets the open icon
                // and is pinned.
                if (ChatService.getInstance().isConversationTop(conversitionID)) {
                    iv_switch_unchattotop.setImageResource(R.drawable.close_icon);
                    ChatService.getInstance().changeConversationTop(false, conversitionID);
                } else {
                    iv_switch_unchattotop.setImageResource(R.drawable.open_icon);
                    ChatService.getInstance().changeConversationTop(true, conversitionID);
                }

                // The page listener is told only after ChatService has been changed, so it can
                // read the new pin state.
                if (settingGroupPageListener != null) {
                    settingGroupPageListener.switchChatToTop();
                }
            }
        });
    }

    public void setSettingGroupPageListener(ISettingGroupPageListener settingGroupPageListener) {
        this.settingGroupPageListener = settingGroupPageListener;
    }

    private void setGroupNameWidget(boolean isGroup, String conversationId) {
        if(mChangeGroupNameLayout == null){
            mChangeGroupNameLayout = (RelativeLayout) findViewById(R.id.re_change_groupname);
        }
        // For single chats the rename row is hidden and the exit button is left as the layout sets
        // it; for groups both are shown and the name comes from the presenter.
        if (!isGroup) {
            mChangeGroupNameLayout.setVisibility(View.GONE);
        } else {
            mChangeGroupNameLayout.setVisibility(View.VISIBLE);
            groupNameTv.setText(presenter.getGroupName(conversationId));
            btn_exit_grp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears and rebuilds the tiles so repeated init calls don't stack duplicates; tiles have no
     * display name, so their cells show only the icon. The grid only sees the change on its next
     * notifyDataSetChanged, which setData triggers.
     */
    private void setValueForTokenList(){
        if(tokenList.size()>0){
            tokenList.clear();
        }

        Contact addTile = new Contact();
        addTile.setDisplayName(null);
        addTile.setPicId(R.drawable.button_add_selector);
        tokenList.add(addTile);


        if(isGroup){
            Contact reduceTile = new Contact();
            reduceTile.setDisplayName(null);
            reduceTile.setPicId(R.drawable.button_reduce_selector);
            tokenList.add(reduceTile);
        }
    }

    /**
     * Open icon means pinned and close icon means not pinned, the same mapping the switch's click
     * handler uses.
     */
    private void isChatInTop() {
        if (presenter.isConversationTop()) {
            iv_switch_unchattotop.setImageResource(R.drawable.open_icon);
        } else {
            iv_switch_unchattotop.setImageResource(R.drawable.close_icon);
        }
    }

    public void loadData(){
        if(presenter != null){
            presenter.loadData();
        }
    }

    public void setPresenter(EaseGroupLoadDataPresenter presenter){
        this.presenter = presenter;
        // Registered as a lifecycle observer only when hosted by an AppCompatActivity; with any
        // other context it gets no lifecycle events from here.
        if(mContext instanceof  AppCompatActivity){
            ((AppCompatActivity) mContext).getLifecycle().addObserver(presenter);
        }
        presenter.attachView(this);
    }

    public EaseGroupLoadDataPresenter getPresenter() {
        return presenter;
    }

    @Override
    public Context context() {
        return mContext;
    }

    @Override
    public void loadContactListSuccess(List<Contact> list) {
        if (mAdapter != null) {
            mAdapter.setData(list);
        }
    }

    @Override
    public void loadContactListFail(String err) {
        mAdapter.setData(new ArrayList<>());
    }

    @Override
    public void refreshList() {
        if(presenter != null){
            presenter.loadData();
        }
    }

    /**
     * Members come first, then the tiles; getItem records in mTokenPosition which one a position
     * hit, and getView then reads it to pick the click handler.
     */
    class UserListAdapter extends BaseAdapter{

        private List<Contact> userList = new ArrayList<>();
        private int mTokenPosition;

        public void setData(List<Contact> userList) {
            this.userList = userList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: 3 members in a group give 3 + 2 = 5 cells.
            return userList.size() + tokenList.size();
        }

        @Override
        public Contact getItem(int position) {
            // Positions past the members map into tokenList: with 3 members, position 3 gives 0
            // (add) and 4 gives 1 (reduce), while position 0 gives -3 and returns the member.
            mTokenPosition = position - userList.size();
            return mTokenPosition >= 0 ? tokenList.get(mTokenPosition) : userList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled cells carry their ViewHolder as a tag, so the child views are looked up
            // once per inflated cell.
            if(convertView != null){
                holder = (ViewHolder) convertView.getTag();
            }else{
                holder = new ViewHolder();
                convertView = View.inflate(mContext,R.layout.chat_screen_settings_user_list_item,null);

                holder.userImage = (ImageView) convertView.findViewById(R.id.chat_screen_settings_user_list_item_user_image);
                holder.userName = (TextView) convertView.findViewById(R.id.chat_screen_settings_user_list_item_user_name);

                convertView.setTag(holder);
            }

            final Contact item = getItem(position);

            if(item == null)
                return convertView;

            holder.userImage.setImageResource(item.getPicId());
            holder.userName.setText(item.getDisplayName());

            // Relies on the getItem call just above having set mTokenPosition for this position: 0
            // selects the add handler, 1 the reduce handler, and any negative value (a member) a
            // handler that passes that member to the page listener.
            OnClickListener onClickListener = mTokenPosition == 0 ? clickAddUserListener :
                    1 == mTokenPosition ? clickReduceUserListener :
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (settingGroupPageListener != null) {
                                        settingGroupPageListener.clickUserIconAction(item);
                                    }
                                }
                            };

            // Only the image is clickable; the name text gets no handler.
            holder.userImage.setOnClickListener(onClickListener);

            return convertView;

        }



        private class ViewHolder{
            public ImageView userImage;

            public TextView userName;
        }
    }

    /**
     * One instance is shared by the add tile across all getView calls rather than created per
     * cell.
     */
    private OnClickListener clickAddUserListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (settingGroupPageListener != null) {
                settingGroupPageListener.clickAddUserAction();
            }
        }
    };


    private OnClickListener clickReduceUserListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (settingGroupPageListener != null) {
                settingGroupPageListener.clickReduceUserAction();
            }
        }
    };
}
