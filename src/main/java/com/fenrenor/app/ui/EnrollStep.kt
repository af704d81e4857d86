package com.fenrenor.app.ui

/** Paso actual del enrolamiento: ingreso de datos ([ENROLL]) o pago ([PAYMENT]). */
enum class EnrollStep { ENROLL, PAYMENT }
