/*
 * Four composable screens, each a thin wrapper that passes fixed Chinese text and the caller's
 * back callback to NativeSimplePage. None holds state or reads live data, so the distance,
 * altitude and status values shown are constant strings. Only the lock screen wires an action to a
 * caller-supplied callback.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.runtime.Composable

/**
 * The card body is one string broken into lines with newline characters, and neither action is
 * given an onClick.
 */
@Composable
fun NativeAttractionDetailsScreen(onBack: () -> Unit) {
    NativeSimplePage(
        title = "景点详情",
        subtitle = "对应 AttractionDetails 的地点介绍和导航页。",
        onBack = onBack,
        cardTitle = "目的地",
        cardBody = "青海湖观景台\n距离 2.1km\n海拔 3196m\n支持打开导航与查看高原风险提示。",
        primaryActions = listOf(
            NativeListAction("打开导航", "跳转到可用地图入口查看当前位置与路线"),
            NativeListAction("风险提示", "查看该点位的海拔和补给信息")
        ),
        note = "当前保留目的地信息、风险提示与导航入口说明。"
    )
}

/**
 * The first action forwards onScreenOff so the caller can switch to the screen-off page; the
 * second action has no handler.
 */
@Composable
fun NativeHomeLockScreen(onScreenOff: () -> Unit, onBack: () -> Unit) {
    NativeSimplePage(
        title = "锁屏模式",
        subtitle = "对应 HomeLock 的锁屏监测页。",
        onBack = onBack,
        cardTitle = "守护状态",
        cardBody = "保持屏幕简化显示，只保留血氧、心率、风险等级和紧急按钮。",
        primaryActions = listOf(
            NativeListAction("灭屏模式", "切换到更省电的守护模式", onClick = onScreenOff),
            NativeListAction("风险显示", "高亮风险等级和建议")
        ),
        note = "当前保留锁屏守护的核心状态与模式说明。"
    )
}

/**
 * No primaryActions are passed, leaving only the card and the note.
 */
@Composable
fun NativeHomeLockScreenOffScreen(onBack: () -> Unit) {
    NativeSimplePage(
        title = "灭屏锁定",
        subtitle = "对应 HomeLockScreenOff 的息屏守护状态。",
        onBack = onBack,
        cardTitle = "低功耗守护",
        cardBody = "优先保留异常提醒和设备监测，减少动画和交互。",
        note = "当前保留息屏守护的低功耗说明与核心状态展示。"
    )
}

@Composable
fun NativeHomeDisconnectedScreen(onBack: () -> Unit) {
    NativeSimplePage(
        title = "未连接首页",
        subtitle = "对应 HomeDisconnected 的未登录/未连接入口页。",
        onBack = onBack,
        cardTitle = "当前状态",
        cardBody = "设备未连接，当前保留手机号登录入口与基础产品说明。",
        primaryActions = listOf(
            NativeListAction("手机号登录", "走短信验证码入口"),
            NativeListAction("登录说明", "当前宿主只保留手机号与邮箱两条正式登录路径")
        ),
        note = "当前页只保留正式登录说明与未连接状态提示。"
    )
}
