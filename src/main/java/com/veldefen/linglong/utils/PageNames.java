/*
 * Holds page-name constants as String values, mostly Chinese labels that name app screens such as
 * the home page, search, salon detail and settings. The class has no behavior; code elsewhere
 * reads these fields by name. Each field is a static final String set from a literal, so it is a
 * compile-time constant that the Java compiler copies into the classes that use it. A changed
 * value therefore takes effect only after those classes are recompiled.
 */
package com.veldefen.linglong.utils;

/**
 * Go by the string value rather than the comment above it, because several differ.
 * LSHuanXinPushSetting's comment reads 环信推送设置, but its value is 推送设置页面 (push settings page).
 * LSRegistViewController's comment reads 用户注册页, but its value is 注册完成信息输入 (enter information after
 * registration). Each value appears only once, so a label maps back to a single constant.
 */
public class PageNames {
    //首页
    public static final String LSAMAViewController = "首页";
    //已登录状态关注页
    public static final String LSAMAAttViewController = "已登录状态关注页";
    //首页推荐
    public static final String LSAMAHotViewController = "首页推荐";
    //未登录首页
    public static final String LSAMANotLoginVC = "未登录首页";
    //开机广告页
    public static final String LSAdvertVC = "首页开机广告";
    //搜索页
    public static final String LSSearchVC = "搜索页";
    //个人页
    public static final String LSMineViewController = "我的个人页";
    //设置页
    public static final String LSSettingViewController = "设置页";
    //消息页
    public static final String LSNotificationVC = "消息页";

    //好货页面
    public static final String LS_GOODS_COMMODITY = "好货页面";

    //未登录个人页
    public static final String NOTLOGIN_ME = "未登录个人页";

    //编辑个人资料
    public static final String LSEditInfoViewController = "编辑个人资料";

    //沙龙详情
    public static final String LSSalonDetailWebVC = "沙龙详情";
    //通知设置
    public static final String LSPushSettingViewController = "通知设置";
    //环信推送设置
    public static final String LSHuanXinPushSetting = "推送设置页面";
    //提交 回应
    public static final String PublishDiscussVC = "参与发表";
    //编辑 参与 回应
    public static final String EidtDiscussVC = "回应编辑";

    //参与页面详情
    public static final String LSTakePartDetailWebVC = "参与二级页";
    //用户关注页
    public static final String LSAttentionViewController = "用户关系页";
    //修改密码
    public static final String LSChangePasswordViewController = "修改密码";
    //关于我们
    public static final String LSAboutViewController = "关于我们";
    //其它用户页界面
    public static final String LSOtherPersonViewController = "其它用户页";
    //用户注册页
    public static final String LSRegistViewController = "注册完成信息输入";
    //完成邀请码
    public static final String LSInviteCodeFinishViewController = "完成邀请码申请";
    //账号绑定页面
    public static final String LSAccountSettingVC = "个人账号绑定页面";
    //个人账号绑定电话页面
    public static final String LSAccountSetPhoneVC = "个人账号绑定电话页面";
    //用户专题
    public static final String LSSpecialsDetail = "专题详情页";
    //用户专题列表
    public static final String LSSpecialListVC = "专题列表页";

    //草稿箱列表页
    public static final String LSDraftIdListVC = "草稿列表页";

    //登录选择页
    public static final String LSLoginSelectVC = "登录页";

    //注册页面_邮箱或手机
    public static final String LSRegisterEmailTelVC = "注册邮箱或手机";

    //找回密码
    public static final String LSFindPwdVC = "找回密码页面";

    //搜索页中标签沙龙
    public static final String LSSearchSalonTagVC = "沙龙标签列表";
    //发现找沙龙
    public static final String LSSearchSalonInfoVC = "发现找沙龙";

    //搜索结果页面
    public static final String LSSearchResultVC = "搜索结果页";

    //沙龙发布页面
    public static final String PublishSalonVC = "沙龙发布";
    //沙龙和草稿编写页面
    public static final String LSPublishSalonVC = "沙龙和草稿编写页面";

    //沙龙发布成功页面
    public static final String LSPublishSuccessVC = "发起沙龙成功页面";
    /**
     * Label for the private-message chat page.
     */
    public static final String ChatViewController = "私信聊天页面";
    //个人页发起、参与、收藏的沙龙列表
    public static final String LSPersonSalonVC = "个人页发起参与收藏沙龙列表";

    //未登录状态关注页
    public static final String LSNOT_INVOLVED = "未登录状态关注页";
    //search
    public static final String SearchSalonResultVC = "搜索沙龙";
    /**
     * Label for the user search results; it pairs with SearchSalonResultVC under the search
     * heading above.
     */
    public static final String SearchUserResultVC = "搜索用户";

    //搜索或标签沙龙最新页
    public static final String LSNewSalonListViewController = "搜索或标签沙龙最新页面";
    /**
     * Salon tag page showing hot or newest salons. Its value differs from
     * LSNewSalonListViewController's, which labels the newest-salon page reached from search or
     * from a tag.
     */
    public static final String LSTopicSalonListViewController = "沙龙标签页热门或最新";

    /**
     * Tag page of experts (达人) shown as a grid; LSTopicUserListViewController below labels the
     * experts tab of a salon tag page.
     */
    public static final String LSTopicUserGridViewVC = "达人标签页面";
    //沙龙标签页达人
    public static final String LSTopicUserListViewController = "沙龙标签页_达人";

    //标签简介详情页
    public static final String LSTopicDetailVC = "沙龙标签详情页";

    //发现推荐页面
    public static final String LSSearchSalonVC = "发现推荐页面";

    //沙龙编辑
    public static final String EditSalonVC = "沙龙编辑";

    //沙龙评论发表
    public static final String PublishCommentVC = "评论发表";

    //沙龙评论页
    public static final String LSCommentListVC = "评论列表";

    //沙龙评论页详情
    public static final String LSCommentDetailVC = "评论详情";

    //全部达人列表
    public static final String LSTopManDetailVC = "全部达人列表页";

    //沙龙商品列表
    public static final String LSShopInfoDetailViewController = "沙龙商品列表页面";
    //沙龙商品详情页面
    public static final String LSShopItemVC = "商品购买详情页面";
    //页面注册成功之后
    public static final String REGIST_SUCESS = "注册成功之后";
    //勋章详情展示页面
    public static final String LSMedalViewController = "勋章详情展示页面";
    //个人订单详情页
    public static final String LSMyOrderItemVC = "个人订单详情页";
    //应用推荐页面
    public static final String LSRecommendAppVC = "应用推荐页";
    //标签推荐页
    public static final String LSRecommendLabelVC = "标签推荐页";
    //热门用户推荐页
    public static final String LSRecommendUserVC = "热门用户推荐页";
    //内置浏览器
    public static final String LSWebViewViewController = "内置浏览器";
    //申请邀请码
    public static final String LSInviteCodeViewController = "申请邀请码";
    //推送通知分类
    public static final String LSNotificationTypeVC = "通知入口页";
    //注册邀请码输入
    public static final String LSInviteCodeValidateVC = "注册邀请码输入";
    //参与折叠
    public static final String LSFoldWebView = "参与折叠";
    //收藏同一沙龙的用户列表
    public static final String LSFocusSalonUsersVC = "收藏同一沙龙用户列表";
    /**
     * Label for the page that finds friends from the phone book.
     */
    public static final String LSTelPhoneBookVC = "查找电话本好友页";


}
