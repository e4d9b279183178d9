package com.garberex.plateauguardian

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The care pages and the environment pages they lead to. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class CarePagesTest : NativeAppTest() {
    /** Opens each row in turn from [home], going back to it after each. */
    private fun rowsOpen(home: String, vararg rows: Pair<String, String>) = rows.forEach { (row, shows) ->
        open(row, shows)
        back()
        waitFor(home)
    }

    @SignedIn
    @Test
    fun engineAssessmentResultEmergencyAndTheirLinks() {
        skipSplash()
        open("设备中心", "实时概览")
        rowsOpen("实时概览", "查看数据趋势与设备解读" to "指标切换")
        open("进入息屏守护与锁屏展示", "守护状态")
        rowsOpen("守护状态", "切换到更省电的守护模式" to "低功耗守护")
        back()
        waitFor("实时概览")
        open("进入设备联动评估页", "评估输入")
        open("查看评估结果", "等级 L1 轻度风险")
        open("进入紧急预警", "预警状态")
        rowsOpen(
            "预警状态",
            "查看和通知家人/队友" to "联系人状态",
            "查看本地处置建议与知识库兜底" to "立即动作",
            "结合当前位置查看撤离点和周边服务" to "目的地",
        )
        // Back from the result goes one step up the flow, to the assessment.
        back()
        waitFor("评估结果")
        back()
        waitFor("评估输入")
    }

    @SignedIn
    @Test
    fun safetyAdviceLeadsToTheSupportList() {
        // The report and disconnected pages open from the dashboard's quick entries (NativeDashboardTest).
        skipSplash()
        open("安全建议", "立即动作")
        open("查看支持清单", "高原安全建议库")
        waitFor("本地优先 | 覆盖 SOS、下撤与补给点判断")
    }
}
