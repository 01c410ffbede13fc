package com.eltetor.zhshop.data.model

/**
 * 下载地址响应，客户端不读取其内容
 */
class DownloadUrlResponse
