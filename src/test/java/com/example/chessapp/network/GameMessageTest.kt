/*
 * Round-trips every GameMessage kind through toJson and fromJson, and checks that an unknown kind
 * is refused. Each encoding must be a single line, because the LAN link frames messages by
 * newline.
 */
package com.example.chessapp.network

import com.example.chessapp.sync.GameMoveEvent
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameMessageTest {

    @Test
    fun everyKindSurvivesOneJsonLine() {
        val first = GameMoveEvent("m1", "g1", "u1", 1, 12, 28, null, 100L, null)
        // A queen promotion chained after m1, so the response below carries a two-move chain.
        val promo = GameMoveEvent("m2", "g1", "u2", 2, 52, 60, "q", 200L, "m1")
        val all = listOf(
            GameMessage.ProfileMsg("u1", "Аня", "YXZh", null, 1350),
            GameMessage.ProfileMsg("u2", "Боб", null, "Ymc=", 900),
            GameMessage.MoveSyncRequestMsg("g1", null),
            GameMessage.MoveSyncRequestMsg("g1", "m2"),
            GameMessage.MoveMsg(promo),
            GameMessage.MoveSyncResponseMsg("g1", listOf(first, promo)),
            GameMessage.MoveSyncResponseMsg("g1", emptyList()),
            GameMessage.ResignMsg,
            GameMessage.DrawOfferMsg,
            GameMessage.DrawResponseMsg(false),
            GameMessage.RematchOfferMsg,
            GameMessage.RematchResponseMsg(true),
            GameMessage.ChatMsg("две\nстроки", null),
            GameMessage.ChatMsg(null, "aW1n"),
            GameMessage.LeaveMsg,
            GameMessage.SyncMsg("{\"f\":\"ack\",\"ids\":[]}\n"),
        )
        // The chat text and the sync payload contain newlines, which the encoding has to escape.
        for (message in all) {
            val line = message.toJson()
            assertFalse(line, line.contains('\n'))
            // Decoding must give an equal message, the parameterless objects included.
            assertEquals(message, GameMessage.fromJson(line))
        }
    }

    @Test(expected = JSONException::class)
    fun unknownKindIsRejected() {
        // The kind is read from the "t" field, and an unknown value throws JSONException.
        GameMessage.fromJson("{\"t\":\"teleport\"}")
    }
}
