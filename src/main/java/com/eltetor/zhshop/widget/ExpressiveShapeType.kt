package com.eltetor.zhshop.widget

/**
 * 表现力形状：药丸、超椭圆、四叶草、扇贝、四角星、太阳花。
 */
enum class ExpressiveShapeType { PILL, SQUIRCLE, CLOVER, SCALLOP, STAR_4, SUNNY }
