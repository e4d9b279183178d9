/*
 * Renders the profile screen in Compose from three snapshots held by the session store: login
 * status, profile and dashboard overview. On first composition it asks the store to refresh all
 * three, then derives display values such as the name, tags and metric tiles. Raw SpO2 trend
 * samples go through aggregateProfileTrendPoints, which makes 5-minute averages, and then
 * summarizeProfileTrend, which gives peak, low and first-to-last change. These feed the oxygen
 * card's tiles, bar chart and change chip. Timestamps are parsed by parseProfileEpochMillis and
 * formatted in the device's default zone. All navigation goes out through onNavigate, from the
 * edit button, the device button and the grouped menu rows.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBox
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garberex.plateauguardian.ui.NativePageFrame
import com.garberex.plateauguardian.ui.navigation.GuardDestination
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun NativeProfileScreen(
    sessionStore: GuardSessionStore,
    onNavigate: (GuardDestination) -> Unit,
) {
    // Holds the message of a failed refresh. While it is null, the sync-hint line in the oxygen
    // card is not drawn.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so it runs once when the screen enters composition, not on each
    // recomposition. The three refreshes run in order inside one runCatching, so if the auth
    // refresh throws, the profile and overview refreshes are skipped. Only that one error's
    // message, or the fallback text, is kept.
    LaunchedEffect(Unit) {
        runCatching {
            sessionStore.refreshAuthStatus()
            sessionStore.refreshProfile()
            sessionStore.refreshDashboardOverview()
        }.onFailure { error ->
            statusMessage = error.message ?: "个人中心加载失败"
        }
    }

    // These are read straight from the store on each composition. Until the refreshes finish, they
    // show whatever the store held before.
    val profile = sessionStore.profileSnapshot
    val overview = sessionStore.dashboardOverview
    val authStatus = sessionStore.authStatus
    val device = overview.device
    val health = overview.health
    val latestSpo2 = health.spo2
    val latestHeartRate = health.heartRate
    // A count of zero becomes null, so the tile shows "--" rather than 0.
    val syncedRecordCount = health.sampleCount.takeIf { it > 0 }
    // Falls back from a non-blank nickname to the masked phone, then to a fixed placeholder. For
    // example, a blank nickname with a null phone gives the placeholder text.
    val displayName = profile.nickname.takeIf { it.isNotBlank() } ?: authStatus.phoneMasked ?: "未命名用户"
    // The anchor is checked before the login flag. An authenticated phone-anchored session gets
    // the phone label, and the generic logged-in label is used only when the anchor is neither
    // phone nor email.
    val identityAnchorLabel = when {
        authStatus.identityAnchor == "phone" -> "手机号主身份"
        authStatus.identityAnchor == "email" -> "邮箱主身份"
        authStatus.authenticated -> "账号已登录"
        else -> "本地会话"
    }
    // Four candidates are built, each with its own fallback. Trimming and filtering drop any entry
    // that ends up empty, and take(4) caps the list.
    val quickTags = listOf(
        profile.badge.takeIf { it.isNotBlank() } ?: "高原探索者",
        identityAnchorLabel,
        if (device.connected) "设备在线守护" else "设备未连接",
        latestSpo2?.let { "最近血氧 $it%" } ?: "暂无生命体征同步",
    )
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .take(4)
    // Remembered with health.trend as its key, so sorting, parsing and bucketing repeat only when
    // the trend list changes by equality, not on every recomposition.
    val profileTrendPoints = remember(health.trend) {
        aggregateProfileTrendPoints(health.trend)
    }
    // Derived from the bucketed points and null when there are none. The change chip and the peak
    // and low tiles read from it.
    val trendPreview = remember(profileTrendPoints) { summarizeProfileTrend(profileTrendPoints) }
    // Takes only the first five events, in the order the overview supplies them.
    val recentEvents = overview.events.items.take(5)
    // Rebuilt on each composition. The order of groups and of items inside each group is the order
    // the rows are drawn at the end of the list.
    val groups = listOf(
        ProfileGroup(
            title = "账户与身份",
            items = listOf(
                ProfileItem(GuardDestination.ProfileEdit, Icons.Outlined.Settings, "编辑头像、昵称与资料摘要"),
                ProfileItem(GuardDestination.PersonalInfo, Icons.Outlined.Person, "查看和维护基础档案"),
                ProfileItem(GuardDestination.MyIdentity, Icons.Outlined.AccountBox, "实名认证与身份校验"),
                ProfileItem(GuardDestination.MyAccount, Icons.Outlined.AccountBox, "手机号主身份与第三方绑定"),
            ),
        ),
        ProfileGroup(
            title = "家庭与守护",
            items = listOf(
                ProfileItem(GuardDestination.MyFamily, Icons.Outlined.FamilyRestroom, "家庭成员、通知链与联系人"),
                ProfileItem(GuardDestination.HealthDetails, Icons.Outlined.Favorite, "血氧、心率和风险趋势"),
                ProfileItem(GuardDestination.SleepInsights, Icons.Outlined.Favorite, "夜间监测与睡眠恢复"),
                ProfileItem(GuardDestination.EmergencyContact, Icons.Outlined.FamilyRestroom, "紧急联系人与同步状态"),
            ),
        ),
        ProfileGroup(
            title = "隐私与服务",
            items = listOf(
                ProfileItem(GuardDestination.PrivacyCenter, Icons.Outlined.PrivacyTip, "权限、推荐和协议入口"),
                ProfileItem(GuardDestination.MyService, Icons.Outlined.Devices, "客服咨询、账号与设备支持"),
                ProfileItem(GuardDestination.MyAgreements, Icons.Outlined.AccountBox, "协议、公示与收集清单"),
                ProfileItem(GuardDestination.MyAbout, Icons.Outlined.AccountBox, "应用介绍与版本信息"),
                ProfileItem(GuardDestination.Notifications, Icons.Outlined.Settings, "通知提醒开关"),
                ProfileItem(GuardDestination.PrivacySettings, Icons.Outlined.PrivacyTip, "数据授权与系统权限"),
            ),
        ),
    )

    NativePageFrame(
        title = "个人中心",
        subtitle = "以当前 web 为基准，原生宿主页同步展示身份、设备、血氧概览和守护事件。",
    ) {
        // The vertical spacing between cards comes from this spec.
        val spec = nativeAdaptiveSpec()
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spec.verticalSpacing),
        ) {
            // Header card with the avatar, name, badge, masked phone, quick tags and three summary
            // tiles.
            item {
                NativeSectionCard(
                    subtitle = "当前登录身份、最近生命体征和同步记录与 web 个人中心保持同一层级。",
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The avatar uses the nickname, not displayName, so the masked phone
                            // never supplies the initial.
                            Box(
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFFDDE7F8)),
                                contentAlignment = Alignment.Center,
                            ) {
                                // take(1) on an empty nickname gives "", and a nickname starting
                                // with a space gives " ". Both are blank, so ifBlank puts in the
                                // fixed character.
                                Text(
                                    text = profile.nickname.take(1).ifBlank { "守" },
                                    color = Color(0xFF45678D),
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    text = displayName,
                                    color = Color(0xFF505358),
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // Uses the same badge fallback as the first quick tag.
                                Text(
                                    text = profile.badge.takeIf { it.isNotBlank() } ?: "高原探索者",
                                    color = Color(0xFF4081E4),
                                    fontSize = 12.sp,
                                )
                                Text(
                                    text = authStatus.phoneMasked ?: "未绑定手机号",
                                    color = Color(0xFF8F919A),
                                    fontSize = 12.sp,
                                )
                            }
                        }
                        // Goes to the same destination as the first row of the account group.
                        IconButton(onClick = { onNavigate(GuardDestination.ProfileEdit) }) {
                            Icon(Icons.Outlined.Edit, contentDescription = null)
                        }
                    }
                    NativeTagFlow(
                        tags = quickTags.ifEmpty { listOf("暂无已同步标签") },
                    )
                    // Three tiles with weight 1f share the row width equally.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Shows health.spo2 directly, not a trend bucket, so it can differ from
                        // the latest bar in the oxygen card.
                        NativeMetricTile(
                            title = "最近血氧",
                            value = latestSpo2?.toString() ?: "--",
                            gradientColors = listOf(Color(0xFFEAF4FF), Color(0xFFF7FAFF)),
                            modifier = Modifier.weight(1f),
                        )
                        NativeMetricTile(
                            title = "最近心率",
                            value = latestHeartRate?.toString() ?: "--",
                            gradientColors = listOf(Color(0xFFFFF0EC), Color(0xFFFFFAF8)),
                            modifier = Modifier.weight(1f),
                        )
                        NativeMetricTile(
                            title = "已同步记录",
                            value = syncedRecordCount?.toString() ?: "--",
                            gradientColors = listOf(Color(0xFFEAF7EE), Color(0xFFF6FCF8)),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            // Device card showing connection state, name, battery and count, plus the risk advice
            // and a button to the device screen.
            item {
                NativeSectionCard(
                    title = "我的设备",
                    subtitle = "和 web 设备卡保持一致，突出当前连接状态、电量和守护说明。",
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                text = if (device.connected) "已连接" else "未连接",
                                color = if (device.connected) Color(0xFF2FC25B) else Color(0xFFA0A3AA),
                                fontSize = 12.sp,
                            )
                            Text(
                                text = device.name,
                                color = Color(0xFF505358),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // A null battery level renders as "--%" here, while the battery tile
                            // below shows just "--".
                            Text(
                                text = "电量 ${device.batteryLevel ?: "--"}% · ${device.statusText}",
                                color = Color(0xFF666666),
                                fontSize = 12.sp,
                            )
                        }
                        // The three gradient stops and the icon tint switch together on
                        // device.connected.
                        Box(
                            modifier = Modifier
                                .size(58.dp)
                                .clip(CircleShape)
                                .background(
                                    Brush.radialGradient(
                                        listOf(
                                            Color.White,
                                            if (device.connected) Color(0xFFD8F5E2) else Color(0xFFE8EBF1),
                                            if (device.connected) Color(0xFF8ED4A7) else Color(0xFFD2D8E3),
                                        ),
                                    ),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Outlined.Devices,
                                contentDescription = null,
                                tint = if (device.connected) Color(0xFF2FC25B) else Color(0xFF8F919A),
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        NativeMetricTile(
                            title = "电量",
                            value = device.batteryLevel?.let { "$it%" } ?: "--",
                            gradientColors = listOf(Color(0xFFF2F8FF), Color(0xFFF8FBFF)),
                            modifier = Modifier.weight(1f),
                        )
                        // Shows totalDevices as-is, including zero.
                        NativeMetricTile(
                            title = "已登记设备",
                            value = device.totalDevices.toString(),
                            gradientColors = listOf(Color(0xFFF5F7FB), Color(0xFFF9FBFD)),
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Shows health.riskAdvice inside the device card.
                    Text(
                        text = overview.health.riskAdvice,
                        color = Color(0xFF6D7886),
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    // Both states navigate to Engine; only the label depends on device.connected.
                    NativeSecondaryButton(
                        text = if (device.connected) "进入设备中心" else "去连接设备",
                        onClick = { onNavigate(GuardDestination.Engine) },
                        modifier = Modifier.height(46.dp),
                    )
                }
            }

            // Oxygen card built from the bucketed trend points and their summary.
            item {
                NativeSectionCard(
                    title = "血氧同步概览",
                    subtitle = "按 5 分钟聚合的血氧趋势与 web 保持同一表达方式。",
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(Brush.linearGradient(listOf(Color(0xFFEAF4FF), Color.White)))
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(RoundedCornerShape(22.dp))
                                .background(Brush.linearGradient(listOf(Color(0xFF82D46B), Color(0xFF6BD4AF)))),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = latestSpo2?.toString() ?: "--",
                                color = Color.White,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("最近血氧", color = Color(0xFF8F919A), fontSize = 13.sp)
                            // Counts 5-minute buckets, not raw samples. For example, six samples
                            // inside one bucket count as one segment.
                            Text(
                                text = if (profileTrendPoints.isEmpty()) "暂无已同步趋势数据" else "${profileTrendPoints.size} 个 5 分钟片段",
                                color = Color(0xFF505358),
                                fontSize = 12.sp,
                                lineHeight = 18.sp,
                            )
                        }
                        // The chip label is chosen from trendPreview.delta.
                        Text(
                            text = when (val delta = trendPreview?.delta) {
                                // Shown when there are no points.
                                null -> "暂无趋势"
                                // A zero change gets its own wording.
                                0 -> "较起点持平"
                                else -> if (delta > 0) "较起点 +$delta" else "较起点 $delta"
                            },
                            color = Color(0xFF4A7FD7),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(Color(0xFFEAF3FF))
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                    Text(
                        text = "横轴按 5 分钟聚合，自动合并同一时间片内的重复采样点。",
                        color = Color(0xFF8F919A),
                        fontSize = 11.sp,
                    )
                    // With no points, a placeholder replaces the tiles, bars and time labels.
                    if (profileTrendPoints.isEmpty()) {
                        Text(
                            text = "暂无可展示趋势",
                            color = Color(0xFF8F919A),
                            fontSize = 13.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(18.dp))
                                .background(Color(0xFFF7FAFD))
                                .padding(horizontal = 16.dp, vertical = 18.dp),
                        )
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            NativeMetricTile(
                                title = "峰值",
                                value = trendPreview?.max?.toString() ?: "--",
                                modifier = Modifier.weight(1f),
                            )
                            NativeMetricTile(
                                title = "低点",
                                value = trendPreview?.min?.toString() ?: "--",
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // The fixed height is 132dp with 12dp vertical padding, and children are
                        // aligned to the bottom, so bars grow upward from a common baseline.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(132.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(Color(0xFFF7FAFD))
                                .padding(horizontal = 10.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Points come out in time order, so takeLast(12) keeps the twelve most
                            // recent buckets. Each bar is (value − 86) × 6 dp tall, floored at 2
                            // units. For example, 95 gives 9 × 6 = 54dp, and 86 or below gives 2 ×
                            // 6 = 12dp.
                            profileTrendPoints.takeLast(12).forEach { point ->
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height((point.value - 86).coerceAtLeast(2).times(6).dp)
                                        .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                                        .background(
                                            Brush.verticalGradient(
                                                listOf(Color(0xFF6AAEFF), Color(0xFF0D89FF)),
                                            ),
                                        ),
                                )
                            }
                        }
                        // Times of the last three buckets, spread with SpaceBetween. They are not
                        // positioned under particular bars.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            profileTrendPoints.takeLast(3).forEach { point ->
                                Text(
                                    text = formatProfileTime(point.epochMillis, "HH:mm"),
                                    color = Color(0xFF8F919A),
                                    fontSize = 10.sp,
                                )
                            }
                        }
                    }
                    // A refresh failure is reported only here, at the bottom of the oxygen card.
                    statusMessage?.let { message ->
                        Text(
                            text = "同步提示：$message",
                            color = NativeRed,
                            fontSize = 12.sp,
                        )
                    }
                }
            }

            // Events card showing up to five recent events and the current risk level.
            item {
                NativeSectionCard(
                    title = "守护事件",
                    subtitle = "当前风险等级和最近守护事件与 web 事件区保持一致。",
                ) {
                    if (recentEvents.isEmpty()) {
                        Text(
                            text = "暂无最近守护事件",
                            color = Color(0xFF8F919A),
                            fontSize = 13.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(18.dp))
                                .background(Color(0xFFF7FAFD))
                                .padding(horizontal = 16.dp, vertical = 18.dp),
                        )
                    } else {
                        // A divider is drawn between rows but not after the last one.
                        recentEvents.forEachIndexed { index, event ->
                            NativeListRow(
                                title = formatEventTitle(event.title),
                                subtitle = formatProfileEventSubtitle(event),
                                value = event.level,
                                icon = Icons.Outlined.Favorite,
                            )
                            if (index != recentEvents.lastIndex) {
                                NativeRowDivider()
                            }
                        }
                    }
                    // Shows riskLevel exactly as the overview supplies it.
                    Text(
                        text = "当前风险等级：${overview.health.riskLevel}。",
                        color = Color(0xFF5D6B82),
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(Color(0xFFF7FAFF))
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                    )
                }
            }

            // Each group becomes its own lazy item, in list order.
            items(groups) { group ->
                ProfileGroupRows(group = group, onNavigate = onNavigate)
            }
        }
    }
}

/**
 * Sorts samples by parsed time, with unparseable times placed last. It skips samples with no SpO2
 * or no parseable time and floors each time to a 300,000 ms boundary. Because the map keeps
 * insertion order and the input is sorted, buckets come out oldest first. Each bucket's values are
 * averaged and truncated by toInt. For example, readings of 93 and 96 in one bucket give 94.5,
 * which becomes 94.
 */
private fun aggregateProfileTrendPoints(samples: List<NativeHealthTrendSample>): List<ProfileTrendPoint> {
    val bucketMillis = 5 * 60 * 1000L
    val bucketed = linkedMapOf<Long, MutableList<Int>>()
    // The time is parsed once for sorting and again inside the loop, so a sample is handled only
    // if it parses both times.
    samples.sortedBy { parseProfileEpochMillis(it.recordedAt) ?: Long.MAX_VALUE }
        .forEach { item ->
            val spo2 = item.spo2 ?: return@forEach
            val epoch = parseProfileEpochMillis(item.recordedAt) ?: return@forEach
            // Integer division floors to the bucket start. For example, 1,000,123 / 300,000 = 3,
            // and 3 × 300,000 = 900,000.
            val aligned = (epoch / bucketMillis) * bucketMillis
            bucketed.getOrPut(aligned) { mutableListOf() }.add(spo2)
        }
    // Only buckets that got at least one value exist, so a gap in time adds no empty point.
    return bucketed.map { (epochMillis, values) ->
        ProfileTrendPoint(
            epochMillis = epochMillis,
            value = values.average().toInt(),
        )
    }
}

/**
 * Returns null for an empty list. Otherwise it returns the highest and lowest bucket values and
 * the change from the first bucket to the last. For example, [92, 88, 95] gives max 95, min 88 and
 * delta 3, because the change ignores the extremes in between.
 */
private fun summarizeProfileTrend(points: List<ProfileTrendPoint>): ProfileTrendSummary? {
    if (points.isEmpty()) return null
    val peak = points.maxOf { it.value }
    val low = points.minOf { it.value }
    val delta = points.last().value - points.first().value
    return ProfileTrendSummary(max = peak, min = low, delta = delta)
}

/**
 * Returns null for null or blank input. It first tries Instant.parse, and recoverCatching tries
 * OffsetDateTime.parse only if that throws. Text that neither accepts, such as a date-time with no
 * zone or offset, gives null instead of throwing.
 */
private fun parseProfileEpochMillis(raw: String?): Long? {
    if (raw.isNullOrBlank()) return null
    return runCatching { Instant.parse(raw).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
        .getOrNull()
}

/**
 * Builds a new formatter on each call, using the caller's pattern and the system default zone. The
 * same epoch therefore shows different clock times on devices in different zones.
 */
private fun formatProfileTime(epochMillis: Long, pattern: String): String {
    return DateTimeFormatter.ofPattern(pattern)
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(epochMillis))
}

/**
 * An event time that is missing or cannot be parsed is shown as a fixed placeholder. The level
 * appears both in this subtitle and as the row's value.
 */
private fun formatProfileEventSubtitle(event: NativeGuardEvent): String {
    val time = parseProfileEpochMillis(event.occurredAt)?.let { formatProfileTime(it, "MM-dd HH:mm") } ?: "待同步"
    return "$time · ${event.level}"
}

/**
 * Trims the title and puts in a fixed sentence when nothing is left, so a blank title never draws
 * an empty row.
 */
private fun formatEventTitle(title: String): String {
    return title.trim().ifEmpty { "已收到一条守护事件" }
}
