/*
 * Exercises the rules of GameEngineStd: move validation, position and FEN updates, castling, en
 * passant, promotion, end detection, and SAN/PGN output. Each test builds an engine with start,
 * plays legal moves through play, and then calls the engine's getters. End detection is switched
 * on by reflection only in the tests that need it.
 */
package com.eltatec.lib.chess;

import static com.eltatec.lib.chess.GameEngineStd.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Rules of GameEngineStd, driven as ChessBoard does: vStart(fen) then iMove with coordinate moves. */
public class GameEngineStdTest {

    private static GameEngineStd start(String fen) {
        GameEngineStd g = new GameEngineStd(VARIANT_STANDARD);
        g.vStart(fen);
        return g;
    }

    private static GameEngineStd play(GameEngineStd g, String... moves) {
        // The move text is the assertion message, so a failure names the move the engine refused.
        for (String m : moves) assertEquals(m, MOVE_OK, g.iMove(m));
        return g;
    }

    /** End detection is off in the app (the server ends games); the tests switch it on to reach it. */
    private static GameEngineStd withEndDetection(GameEngineStd g) throws Exception {
        // The field is looked up by name, so renaming bTestEndGame makes these tests fail with
        // NoSuchFieldException.
        Field f = GameEngineStd.class.getDeclaredField("bTestEndGame");
        f.setAccessible(true);
        f.setBoolean(g, true);
        return g;
    }

    @Test
    public void legalMoveUpdatesPositionAndTargets() {
        GameEngineStd g = start("");
        // Squares run from 0 at a8 to 63 at h1: g1 is 7*8+6 = 62, f3 is 5*8+5 = 45, h3 is 47.
        assertArrayEquals(new int[] {45, 47}, g.aGetAllPossibleMoveAreas(62)); // Ng1: f3, h3
        play(g, "e2e4");
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", g.sGetLastFENpos());
        assertEquals(BLACK, g.iGetOnMoveColor());
    }

    @Test
    public void illegalMovesAreRefusedAndNotPlayed() {
        GameEngineStd g = start("");
        assertEquals(MOVE_ILLEGAL, g.iMove("e2e5"));  // too far
        assertEquals(MOVE_ILLEGAL, g.iMove("a1a3"));  // blocked
        assertEquals(MOVE_ILLEGAL, g.iMove("e7e5"));  // opponent's piece
        // Asking about a Black move while White is to move gives MOVE_NOTYOURMOVE rather than
        // MOVE_ILLEGAL.
        assertEquals(MOVE_NOTYOURMOVE, g.iIsMoveValid("e7e5", BLACK, QUEEN));
        play(g, "e2e4", "f7f6", "d1h5");
        assertEquals(MOVE_ILLEGAL, g.iMove("a7a6"));  // leaves the king in check
        // Only the three legal moves are counted, so refused moves leave no trace in the game.
        assertEquals(3, g.iGetNumHalfMoves());
    }

    @Test
    public void castlingMovesKingAndRookAndDropsRights() {
        GameEngineStd g = play(start(""), "g1f3", "b8c6", "g2g3", "c6e5", "f1h3", "e5c4", "e1g1");
        assertEquals("O-O", g.sGetLastPgnString());
        // The half-move clock is 4 because four moves followed the last pawn move, g2g3: c6e5,
        // f1h3, e5c4 and e1g1.
        assertEquals("r1bqkbnr/pppppppp/8/8/2n5/5NPB/PPPPPP1P/RNBQ1RK1 b kq - 4 4", g.sGetLastFENpos());
    }

    @Test
    public void castlingThroughAttackedSquareIsRefused() {
        // black knight on e3 covers f1
        GameEngineStd g = play(start(""), "g1f3", "b8c6", "g2g3", "c6e5", "f1h3", "e5c4", "a2a3", "c4e3");
        assertEquals(MOVE_ILLEGAL, g.iMove("e1g1"));
        // Castling is refused both as coordinates and as "O-O".
        assertEquals(MOVE_ILLEGAL, g.iMove("O-O"));
    }

    @Test
    public void castlingWorksInGameStartedFromFen() {
        GameEngineStd g = start("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        assertEquals(MOVE_OK, g.iMove("e1g1"));
        // Castling rights come from the FEN: White's are dropped and Black's "kq" stay.
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", g.sGetLastFENpos());
    }

    @Test
    public void enPassantOnlyRightAfterDoubleStep() {
        GameEngineStd g = play(start(""), "e2e4", "a7a6", "e4e5", "f7f5", "a2a3", "d7d5");
        // The double step f7f5 is two moves old, so capturing en passant on f6 is refused. The
        // fresh d7d5 can be taken on d6.
        assertEquals(MOVE_ILLEGAL, g.iMove("e5f6")); // f5 was played a move ago
        play(g, "e5d6");
        assertEquals("exd6", g.sGetLastPgnString());
        assertTrue(g.bGetLastMoveEnPassant());
        assertEquals('p', g.clGetLastMovePlayed().cPieceCaptured);
        // The capture resets the half-move clock to 0, and the d5 pawn is gone from the board.
        assertEquals("rnbqkbnr/1pp1p1pp/p2P4/5p2/8/P7/1PPP1PPP/RNBQKBNR b KQkq - 0 4", g.sGetLastFENpos());
    }

    @Test
    public void promotionToChosenPieceOrQueenByDefault() {
        GameEngineStd g = play(start("8/PP5k/8/8/8/8/8/K7 w - - 0 1"), "a7a8=N");
        assertEquals("a8=N", g.sGetLastPgnString());
        play(g, "h7h6", "b7b8");
        // Without a suffix, the pawn on b8 becomes a queen.
        assertEquals("b8=Q", g.sGetLastPgnString());
        assertTrue(g.sGetLastFENpos().startsWith("NQ6/8/7k/"));
    }

    @Test
    public void checkmateEndsGameWithMoverAsWinner() throws Exception {
        GameEngineStd g = withEndDetection(play(start(""), "e2e4", "e7e5", "f1c4", "b8c6", "d1h5", "g8f6"));
        assertEquals(MOVE_OK_END, g.iMove("h5f7"));
        assertEquals("Qxf7#", g.sGetLastPgnString());
        assertEquals(END_CHECKMATE, g.iGetEndReason());
        assertEquals(WHITE, g.iGetResult());
        // After the end of the game, any further move is answered MOVE_GAMENOTRUNNING.
        assertEquals(MOVE_GAMENOTRUNNING, g.iMove("e8e7"));
    }

    @Test
    public void stalemateEndsGameDrawn() throws Exception {
        GameEngineStd g = withEndDetection(start("7k/8/6K1/8/8/8/5Q2/8 w - - 0 1"));
        assertEquals(MOVE_OK_END, g.iMove("f2f7"));
        assertEquals("Qf7", g.sGetLastPgnString());
        assertEquals(END_STALEMATE, g.iGetEndReason());
        // A draw is reported as BOTH.
        assertEquals(BOTH, g.iGetResult());
    }

    @Test
    public void pgnMarksCapturesAndChecksWithoutEndingGame() throws Exception {
        GameEngineStd g = withEndDetection(start(""));
        play(g, "e2e4", "e7e5", "f1c4", "g8f6", "c4f7", "e8f7");
        // With true, move numbers are included, and each move is followed by a space.
        assertEquals("1.e4 e5 2.Bc4 Nf6 3.Bxf7+ Kxf7 ", g.sGetPgnMoves(true));
        assertFalse(g.bIsEnded());
    }

    @Test
    public void sanDisambiguatesByFileThenByRank() {
        GameEngineStd g = play(start("4k3/8/8/8/R4R2/1N6/8/1N4K1 w - - 0 1"), "a4d4", "e8e7", "b1d2");
        // Both rooks on rank 4 can reach d4, so the file is named (Rad4). The knights on b1 and b3
        // share a file, so the rank is named (N1d2).
        assertEquals("Rad4 Ke7 N1d2 ", g.sGetPgnMoves(false));
    }
}
