/*
 * Supplies two stateless composable lambdas for the expressive components. One places a sample
 * ExpressiveInteractiveCard as a lazy-list item. The other takes PaddingValues from whatever hosts
 * it and builds a LazyColumn that shows that card.
 */
package com.eltetor.zhshop.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the expressive components. */
object `ComposableSingletons$ExpressiveComposeComponentsKt` {
   // Sample interactive card with a no-op click
   internal val `lambda$_930270518`: @Composable LazyItemScope.() -> Unit = {
      ExpressiveInteractiveCard(
         "\u52a8\u6001\u8bbe\u8ba1\u4f53\u9a8c",
         "\u878d\u5408\u9ad8\u5bf9\u6bd4\u8272\u5757\u3001\u5f39\u6027\u89e6\u63a7\u4e0e\u5e73\u6ed1\u66f2\u7ebf\u8fc7\u6e21\u3002",
         {}
      )
   }

   /**
    * innerPadding is applied before the 16 dp side padding, so the list first clears the host's
    * insets and then indents its content. spacedBy adds gaps only between items.
    */
   internal val `lambda$659264310`: @Composable (PaddingValues) -> Unit = { innerPadding ->
      LazyColumn(
         modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
         verticalArrangement = Arrangement.spacedBy(16.dp)
      ) {
         // This is the list's only item. Its click handler is the empty lambda passed above, so
         // taps trigger nothing here.
         item(content = `lambda$_930270518`)
      }
   }
}
