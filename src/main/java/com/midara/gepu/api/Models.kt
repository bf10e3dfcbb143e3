package com.midara.gepu.api

// 会员类型中文映射
val MEMBER_LABEL = mapOf(
    "normal"     to "普通用户",
    "monthly"    to "月度会员",
    "yearly"     to "年度会员",
    "permanent"  to "永久会员"
)
