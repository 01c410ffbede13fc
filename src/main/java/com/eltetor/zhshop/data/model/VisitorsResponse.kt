package com.eltetor.zhshop.data.model

/**
 * 记录访客的响应（不带 ApiResponse 外壳），客户端不读取其内容
 */
class VisitorsResponse
