/*
 * Exercises the tournament helper functions: peso formatting, the order of prize sources, when
 * registration counts as open, payment labels with their colors, and the phase label. The
 * tournament builder makes an active tournament in the registration phase that starts one hour
 * after the fixed clock. Each test overrides only the fields it probes.
 */
package com.fenrenor.app.rules

import com.fenrenor.app.network.Registration
import com.fenrenor.app.network.Tournament
import com.fenrenor.app.ui.FenreNorColors
import com.fenrenor.app.ui.formatMoney
import com.fenrenor.app.ui.isConfirmedRegistration
import com.fenrenor.app.ui.isRegistrationOpen
import com.fenrenor.app.ui.paymentStatusLabel
import com.fenrenor.app.ui.prizeMoney
import com.fenrenor.app.ui.tournamentPhaseLabel
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TournamentLabelsTest {
    /**
     * A fixed clock passed to isRegistrationOpen, so the time boundaries below do not depend on
     * when the tests run.
     */
    private val now = 1_800_000_000_000L

    /**
     * The default start is now + 3_600_000 ms, one hour ahead. prize is raw JSON text parsed into
     * prizeRaw, so both a bare number and an object can be tried.
     */
    private fun tournament(
        status: String = "active",
        phase: String = "registration",
        startsAtMs: Long? = now + 3_600_000,
        registrationOpen: Boolean? = null,
        closesMs: Long? = null,
        startTime: String = "2027-01-15T21:00:00Z",
        prizePool: Double? = null,
        prizeText: String? = null,
        prize: String? = null,
        killReward: Double = 300.0,
    ) = Tournament(
        id = 1, name = "Copa", entryFee = 1500.0, killReward = killReward, maxPlayers = 32, startTime = startTime,
        startsAtMs = startsAtMs, rules = null, status = status, phase = phase, roomId = null, roomPassword = null,
        prizePool = prizePool, prizeText = prizeText, prizeRaw = prize?.let(JsonParser::parseString), bannerUrl = null,
        registered = 0, registrationOpen = registrationOpen, registrationClosesMs = closesMs,
    )

    @Test
    fun moneyIsArgentinePesos() {
        // A dot groups thousands and a comma starts decimals, which appear only when non-zero:
        // 1500.5 gives "$ 1.500,50", while 1500.0 gives "$ 1.500".
        assertEquals("$ 1.500", formatMoney(1500.0))
        assertEquals("$ 1.500,50", formatMoney(1500.5))
        assertEquals("$ 0", formatMoney(0.0))
        assertEquals("$ 1.234.567", formatMoney(1_234_567.0))
    }

    @Test
    fun prizeComesFromTextPoolPrizeOrKillReward() {
        // Order of precedence: prizeText wins over the pool, the pool over the raw prize, and the
        // raw prize over the kill reward.
        assertEquals("Skins", prizeMoney(tournament(prizeText = "Skins", prizePool = 5000.0)))
        assertEquals("$ 5.000", prizeMoney(tournament(prizePool = 5000.0, prize = "100")))
        assertEquals("$ 100", prizeMoney(tournament(prize = "100")))
        // An object-valued prize is read through its amount field, giving "$ 50".
        assertEquals("$ 50", prizeMoney(tournament(prize = """{"type":"cash","amount":50}""")))
        assertEquals("$ 300 por kill", prizeMoney(tournament()))
        // With no prize source and a zero kill reward, the label is a dash.
        assertEquals("—", prizeMoney(tournament(killReward = 0.0)))
    }

    @Test
    fun registrationIsOpenByStatusFlagAndCloseTime() {
        assertTrue(isRegistrationOpen(tournament(), now))
        // Ten minutes before the start when the backend gives no close time.
        assertTrue(isRegistrationOpen(tournament(startsAtMs = now + 600_001), now))
        // The cut-off is start minus 600_000 ms. With start at now + 600_001, the cut-off is now +
        // 1, still ahead, so registration is open. With start at now + 600_000, the cut-off equals
        // now, so it is closed.
        assertFalse(isRegistrationOpen(tournament(startsAtMs = now + 600_000), now))
        // Without startsAtMs, a startTime long past reads as closed.
        assertFalse(isRegistrationOpen(tournament(startsAtMs = null, startTime = "2020-01-01T00:00:00Z"), now))
        // An explicit close time replaces the ten-minute rule and is exclusive: open at now + 1,
        // closed at exactly now.
        assertTrue(isRegistrationOpen(tournament(closesMs = now + 1), now))
        assertFalse(isRegistrationOpen(tournament(closesMs = now), now))
        // Each of these closes registration even though the start is an hour away: a false flag, a
        // status other than active, or a phase other than registration.
        assertFalse(isRegistrationOpen(tournament(registrationOpen = false), now))
        assertFalse(isRegistrationOpen(tournament(status = "live"), now))
        assertFalse(isRegistrationOpen(tournament(phase = "settling"), now))
    }

    @Test
    fun paymentLabelsAndConfirmation() {
        assertEquals("Pago aprobado" to FenreNorColors.success, paymentStatusLabel("approved"))
        assertEquals("Pago en revisión" to FenreNorColors.caution, paymentStatusLabel("submitted"))
        assertEquals("Pago rechazado" to FenreNorColors.danger, paymentStatusLabel("rejected"))
        assertEquals("Pago pendiente" to FenreNorColors.warning, paymentStatusLabel("pending"))
        // A null status reads the same as "pending".
        assertEquals("Pago pendiente" to FenreNorColors.warning, paymentStatusLabel(null))
        val registration = Registration(1, 1, 1, "approved", null, null, 0, 0.0, null, "pending", "pending", null, null, null, null)
        // Only the payment status decides this. The built registration is confirmed, and changing
        // just paymentStatus to "submitted" makes it unconfirmed.
        assertTrue(isConfirmedRegistration(registration))
        assertFalse(isConfirmedRegistration(registration.copy(paymentStatus = "submitted")))
        assertFalse(isConfirmedRegistration(null))
    }

    @Test
    fun phaseLabelsFollowStatusPhaseAndEnrollment() {
        // A cancelled status wins over the phase.
        assertEquals("Cancelado", tournamentPhaseLabel(tournament(status = "cancelled", phase = "finished"), false).first)
        // The settling phase wins over both the live status and the user being enrolled.
        assertEquals("Validando resultados", tournamentPhaseLabel(tournament(status = "live", phase = "settling"), true).first)
        assertEquals("Finalizado", tournamentPhaseLabel(tournament(status = "finished", phase = "finished"), true).first)
        assertEquals("En juego", tournamentPhaseLabel(tournament(status = "live", phase = "live"), false).first)
        // tournamentPhaseLabel takes no clock, so the start is pushed far beyond any real current
        // time to keep registration open. Enrollment alone then picks between "Inscripto" and
        // "Inscripciones abiertas".
        assertEquals("Inscripto" to FenreNorColors.success,
            tournamentPhaseLabel(tournament(startsAtMs = Long.MAX_VALUE / 2), true))
        assertEquals("Inscripciones abiertas", tournamentPhaseLabel(tournament(startsAtMs = Long.MAX_VALUE / 2), false).first)
        assertEquals("Inscripciones cerradas", tournamentPhaseLabel(tournament(registrationOpen = false), false).first)
    }
}
