/*
 * Defines the care-flow screens as stateless composables, each wrapping literal Chinese text in
 * NativePageFrame or NativeSimplePage. Moving between screens is left to the caller through
 * onNavigate with a GuardDestination, and backing out through onBack. The screens chain in order:
 * the device centre leads to assessment, assessment to the result, and the result to the emergency
 * alert, whose actions reach contacts, consultation and attraction details. Safety advice leads to
 * DoctorList. No state is remembered or shared, and every reading, level and list is a literal, so
 * recomposition always shows the same content.
 */
package com.garberex.plateauguardian.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garberex.plateauguardian.ui.NativeCard
import com.garberex.plateauguardian.ui.NativePageFrame
import com.garberex.plateauguardian.ui.NativeStatusPill
import com.garberex.plateauguardian.ui.navigation.GuardDestination

/**
 * Device centre, reachable entry to the assessment, health details and lock-screen destinations.
 */
@Composable
fun NativeEngineScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    NativePageFrame(
        title = "设备中心",
        subtitle = "对应 Web 端 EngineStatus 与设备接入流程，原生页面结构已经展开。",
        onBack = onBack,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            NativeCard(title = "当前设备", body = "当前设备页已承接蓝牙连接、状态轮询、固件状态与断连提醒等核心信息展示。")
            // These readings are fixed text joined with newlines, not values read from a device,
            // so they never change between recompositions.
            NativeCard(title = "实时概览", body = "血氧 93%\n心率 82 bpm\n佩戴状态 正常\n电量 76%")
            // Nested inside this frame with empty title and subtitle and no onBack argument, so
            // the outer NativePageFrame supplies the heading and back action while this call
            // contributes the action card.
            NativeSimplePage(
                title = "",
                subtitle = "",
                cardTitle = "设备操作",
                cardBody = "当前先保留已可用的设备总览与导航入口，扫描、控制与状态事件按实际接通能力逐项开放。",
                primaryActions = listOf(
                    NativeListAction("症状评估", "进入设备联动评估页") { onNavigate(GuardDestination.Assessment) },
                    NativeListAction("健康详情", "查看数据趋势与设备解读") { onNavigate(GuardDestination.HealthDetails) },
                    NativeListAction("锁屏模式", "进入息屏守护与锁屏展示") { onNavigate(GuardDestination.HomeLock) }
                ),
                note = "当前页面只保留已经并入原生主流程的设备域入口。",
            )
        }
    }
}

@Composable
fun NativeAssessmentScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    NativePageFrame(
        title = "症状评估",
        subtitle = "对应 HomeConnected 中的高反评估流程。",
        onBack = onBack,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            NativeCard(title = "评估输入", body = "海拔 3200m\n近期快速上升：是\n头痛：中度\n恶心：轻度\n位置：青海湖营地")
            NativeCard(title = "评估流程", body = "当前页负责承接症状填写、设备数据联动与结果跳转，保持与正式评估链一致。")
            // The only way forward from assessment is the result screen; the inputs above are
            // display text and are not passed along.
            NativePrimaryButton(text = "查看评估结果", onClick = { onNavigate(GuardDestination.Result) })
        }
    }
}

@Composable
fun NativeResultScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    NativePageFrame(
        title = "评估结果",
        subtitle = "对应 Result 页与风险分层说明。",
        onBack = onBack,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The risk level and its orange accent are literals, so this screen shows the same
            // level regardless of what was entered on the assessment screen.
            NativeStatusPill(label = "等级", value = "L1 轻度风险", accent = Color(0xFFFF9B54))
            NativeCard(title = "建议", body = "降低活动强度、补水、观察 30 分钟，如头痛持续或血氧继续下降则升级处置。")
            NativeCard(title = "下一步", body = "你可以继续进入紧急预警、安全建议、报告记录和家庭通知等正式流程。")
            // Continues the chain from result to the emergency alert screen.
            NativePrimaryButton(text = "进入紧急预警", onClick = { onNavigate(GuardDestination.Emergency) })
        }
    }
}

@Composable
fun NativeEmergencyScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    // Uses NativeSimplePage directly, so onBack is passed through here instead of via an outer
    // frame.
    NativeSimplePage(
        title = "紧急预警",
        subtitle = "对应 EmergencyAlert 与紧急处置说明。",
        onBack = onBack,
        cardTitle = "预警状态",
        cardBody = "当前处于黄色预警，已提示吸氧、减少负荷、联系同伴并准备线下医疗支援。",
        primaryActions = listOf(
            NativeListAction("紧急联系人", "查看和通知家人/队友") { onNavigate(GuardDestination.EmergencyContact) },
            NativeListAction("安全建议", "查看本地处置建议与知识库兜底") { onNavigate(GuardDestination.Consultation) },
            NativeListAction("景点详情", "结合当前位置查看撤离点和周边服务") { onNavigate(GuardDestination.AttractionDetails) }
        ),
        note = "正式开放范围内保留可读建议、联系人与位置联动入口。",
    )
}

@Composable
fun NativeReportScreen(
    onBack: () -> Unit,
) {
    // Its three actions are built with only a title and description and no click lambda, and the
    // screen takes no onNavigate.
    NativeSimplePage(
        title = "报告分析",
        subtitle = "对应 ReportAnalysis 的拍照、图片、PDF 上传入口。",
        onBack = onBack,
        cardTitle = "上传入口",
        cardBody = "当前以拍照、图片、PDF 三种正式入口承接报告上传与分析。",
        primaryActions = listOf(
            NativeListAction("拍照分析", "从相机直接上传体检/化验单"),
            NativeListAction("图片分析", "从相册选择图片进行识别"),
            NativeListAction("PDF 分析", "上传完整报告做结构化总结")
        ),
        note = "当前页直接保留拍照、图片和 PDF 三种正式上传入口。",
    )
}

@Composable
fun NativeSafetyAdviceScreen(
    onNavigate: (GuardDestination) -> Unit,
    onBack: () -> Unit,
) {
    NativePageFrame(
        title = "安全建议",
        subtitle = "对应安全建议与知识库兜底逻辑。",
        onBack = onBack,
    ) {
        LazyColumn(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { NativeCard(title = "立即动作", body = "吸氧、减负、补水、同伴确认、必要时线下支援。") }
            item { NativeCard(title = "知识库提示", body = "高原安全建议库、呼吸支持清单、撤离与求助参考。") }
            // Leads to the DoctorList destination, which is the support list screen below in name
            // only as far as this code shows; the mapping lives with the caller.
            item { NativePrimaryButton("查看支持清单", onClick = { onNavigate(GuardDestination.DoctorList) }) }
        }
    }
}

@Composable
fun NativeSupportListScreen(
    onBack: () -> Unit,
) {
    // Each entry packs title and body into one string split on the " | " separator.
    val supportResources = listOf(
        "高原安全建议库 | 本地优先 | 覆盖高反、吸氧与补水策略",
        "呼吸支持清单 | 本地优先 | 覆盖血氧偏低与胸闷处置",
        "撤离与求助参考 | 本地优先 | 覆盖 SOS、下撤与补给点判断",
    )
    NativePageFrame(title = "支持清单", subtitle = "对应本地支持与兜底资源列表。", onBack = onBack) {
        LazyColumn(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // For "高原安全建议库 | 本地优先 | 覆盖高反、吸氧与补水策略", the title is "高原安全建议库" and the body keeps the
            // rest, "本地优先 | 覆盖高反、吸氧与补水策略", because only the first separator is used. An entry
            // without the separator would show the whole string as both title and body.
            items(supportResources) { resource ->
                NativeCard(title = resource.substringBefore(" | "), body = resource.substringAfter(" | "))
            }
        }
    }
}
