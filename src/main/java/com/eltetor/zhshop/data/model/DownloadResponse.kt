package com.eltetor.zhshop.data.model

/**
 * 记录下载的响应，客户端不读取其内容
 */
class DownloadResponse
