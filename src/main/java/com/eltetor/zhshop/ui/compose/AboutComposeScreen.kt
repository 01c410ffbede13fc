package com.eltetor.zhshop.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eltetor.zhshop.ui.theme.zhPrimary
import com.eltetor.zhshop.widget.ExpressiveShapeType

/**
 * 关于页：顶栏（返回）、应用信息卡片、团队成员列表和版本页脚。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutComposeScreen(onBack: () -> Unit) {
    // remember keeps the same list across recompositions instead of rebuilding it each time.
    val team = remember {
        listOf(
            TeamMemberCompose("开发者", "客户端与服务端开发", ExpressiveShapeType.CLOVER, zhPrimary),
            TeamMemberCompose("设计师", "界面与动效设计", ExpressiveShapeType.SCALLOP, Color(0xFF81C784)),
        )
    }
    // The top bar has a transparent container, so the Scaffold background shows through it.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = `ComposableSingletons$AboutComposeScreenKt`.`lambda$_12351571`,
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        content = `ComposableSingletons$AboutComposeScreenKt`.`lambda$_1832275474`
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(content = `ComposableSingletons$AboutComposeScreenKt`.`lambda$511956712`)
            item(content = `ComposableSingletons$AboutComposeScreenKt`.`lambda$_1977361391`)
            // Member cards come after the two fixed leading items and before the final one, in
            // list order.
            items(team.size) { index -> TeamMemberCard(team[index]) }
            item(content = `ComposableSingletons$AboutComposeScreenKt`.`lambda$1832660656`)
        }
    }
}

/** 一名团队成员：表现力形状头像、名字和职责 */
@Composable
private fun TeamMemberCard(member: TeamMemberCompose) {
    // The card color comes from the theme, but the text colors below are fixed.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp)
                    .background(member.color, ExpressiveMorphShape(member.shapeType, member.shapeType, 0f))
            )
            Column(modifier = Modifier.padding(start = 14.dp)) {
                // Fixed white name and slate role text are not taken from the color scheme.
                Text(member.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(member.role, color = Color(0xFF94A3B8), fontSize = 12.sp)
            }
        }
    }
}
