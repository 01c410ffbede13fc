/*
 * Gson type token that keeps List<ForumCategory> for parsing the board array.
 */
package com.eltetor.zhshop

import com.google.gson.reflect.TypeToken
import com.eltetor.zhshop.model.ForumCategory

class ForumCategoryListToken : TypeToken<List<ForumCategory>>()
