/*
 * Gson type token that keeps List<ForumPost> for parsing the post array.
 */
package com.eltetor.zhshop

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ForumPost

class ForumPostListToken : TypeToken<List<ForumPost>>()
