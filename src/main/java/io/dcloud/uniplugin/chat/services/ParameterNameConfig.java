/*
 * Holds the string keys that pages use to put and read Intent extras for chat, chat lists, group
 * membership, location and talk-back, plus one int constant. Senders and receivers refer to these
 * fields so that both sides of an Intent use the same key text; changing a value breaks any reader
 * still using the old text.
 */
package io.dcloud.uniplugin.chat.services;

public interface ParameterNameConfig {
    String Intent_Parameter_Chat_Page_Extra_data = "ChatPageExtraData";
    String Intent_Parameter_Chat_Page_Extra_Data_Key_IsGroup = "ChatPageExtraDataIsGroup";
    String Intent_Parameter_Chat_list_Page_Is_Group_Only = "IsGroupOnly";
    String Intent_Parameter_Chat_Page_Extra_Data_Key_UserID = "ChatPageExtraDataUserID";
    String Intent_Parameter_Chat_Page_Extra_Data_Key_GroupID = "ChatPageExtraDataGroupID";
    String Intent_Parameter_Chat_Page_Extra_Data_Key_IsAdd = "IsAdd";
    String Intent_Parameter_Chat_Page_Extra_Data_Key_GroupName = "ChatPageExtraDataGroupName";
    String EXTRA_LOCATION_SHOW_OR_SELECT = "locationshoworselect";
    String EXTRA_LOCATION_SHOW = "show";
    String EXTRA_LOCATION_SELECT = "select";
    String EXTRA_LOCATION_LATITUDE = "latitude";
    String EXTRA_LOCATION_LONGTITUDE = "longtitude";
    String EXTRA_LOCATION_ADDRESS = "address";
    int ACTION_OPEN_GPS = 11001;
    String EXTRA_ENTER_TALK_BACK = "Enter_Talk_Back";
}
