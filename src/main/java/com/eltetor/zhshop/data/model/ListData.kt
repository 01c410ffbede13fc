package com.eltetor.zhshop.data.model

import com.google.gson.annotations.SerializedName

/**
 * 分页列表：{"list":[...],"total":N,"page":P,"page_size":S}。各接口的列表响应都是这个形状。
 */
data class ListData<T>(
    @SerializedName("list") val list: List<T> = emptyList(),
    @SerializedName("total") val total: Int = 0,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("page_size") val pageSize: Int = 20
)

/**
 * Every paged endpoint shares ListData, so these aliases differ only in item type. The three user
 * lists all resolve to the same ListData<CommunityUser> type.
 */
typealias AppListResponse = ListData<App>
typealias AppListsResponse = ListData<AppListDetail>
typealias UserListData = ListData<CommunityUser>
typealias FollowListData = ListData<CommunityUser>
typealias LikeListData = ListData<CommunityUser>
typealias ActivityListData = ListData<Activity>
typealias FeedListData = ListData<FeedItem>
typealias CollectionListData = ListData<Collection>
typealias ReplyListData = ListData<ReviewReply>
typealias RejectedAppsResponse = ListData<RejectedApp>
typealias RejectedCommentListResponse = ListData<RejectedComment>
