/*
 * Holds ready-made composable lambdas for the about screen. Two take no receiver and fill a top
 * bar's title and navigation icon slots. Three run in LazyItemScope, so they can only be used as
 * lazy-list items. None of them holds state or takes parameters, so each object value is built
 * once and the same instance is reused on every recomposition. Their order on screen is set by
 * whatever list or bar receives them, not here.
 */
package com.eltetor.zhshop.ui.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable lambdas used by the about screen. */
object `ComposableSingletons$AboutComposeScreenKt` {
   // Top bar title
   internal val `lambda$_12351571`: @Composable () -> Unit = {
      Text(
         "\u5173\u4e8e ZHShop",
         color = Color.White,
         fontSize = 18.sp,
         fontWeight = FontWeight.Bold
      )
   }

   // Top bar back icon
   internal val `lambda$_1832275474`: @Composable () -> Unit = {
      Icon(
         Icons.AutoMirrored.Filled.ArrowBack,
         contentDescription = "\u8fd4\u56de",
         tint = Color.White
      )
   }

   /**
    * Lets a list place AppHeaderCard as an item. No arguments are passed, so the card's content
    * comes entirely from AppHeaderCard itself.
    */
   internal val `lambda$511956712`: @Composable LazyItemScope.() -> Unit = {
      AppHeaderCard()
   }

   // Section header for the team list
   internal val `lambda$_1977361391`: @Composable LazyItemScope.() -> Unit = {
      Text(
         "\u56e2\u961f\u6210\u5458",
         modifier = Modifier.padding(start = 4.dp, top = 8.dp),
         color = Color(0xFF94A3B8),
         fontSize = 13.sp,
         fontWeight = FontWeight.SemiBold
      )
   }

   // Version footer
   internal val `lambda$1832660656`: @Composable LazyItemScope.() -> Unit = {
      Column(
         modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
         horizontalAlignment = Alignment.CenterHorizontally
      ) {
         // The version label is a literal, not read from build settings, so it changes only when
         // this string is edited.
         Text(
            "ZHShop v1.8-new (19) \u00b7 Material 3 Expressive",
            color = Color(0xFF64748B),
            fontSize = 12.sp
         )
         // Puts 4 dp between the two footer lines, while the outer 24 dp vertical padding
         // separates the footer from neighbouring items.
         Spacer(Modifier.height(4.dp))
         // A darker grey (0xFF475569 vs 0xFF64748B) and text 1 sp smaller set this line apart from
         // the version line above.
         Text(
            "Powered by Jetpack Compose & Material Shapes",
            color = Color(0xFF475569),
            fontSize = 11.sp
         )
      }
   }
}
