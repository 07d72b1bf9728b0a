/*
 * Holds one chess position and converts it from and to FEN text. The position covers the board,
 * the clocks, the side to move, the castling rights with their rook files, the en passant square
 * and the move counters. The FEN constructor starts from the no-arg defaults and then overrides
 * only the fields the string supplies. The copy constructor copies the board element by element,
 * so the copy can change without touching the source.
 */
package com.eltatec.lib.chess;

import java.util.regex.Pattern;

public class GameState {
	
	/**
	 * Indexed [file][rank], both 0 to 7; rank index 7 holds the first row of FEN text, which is
	 * rank 8.
	 */
	public int [][] board;
	public int wTime;
	public int bTime;
	public boolean wkincheck;
	public boolean bkincheck;
	public String kingattackby;
	public boolean wkcancastle;
	public boolean wqcancastle;
	public boolean bkcancastle;
	public boolean bqcancastle;
	public int wkInitRookFile;
	public int wqInitRookFile;
	public int bkInitRookFile;
	public int bqInitRookFile;
	/** "-" or a square area, NOT BASED ON 64SQUARES SYSTEM */
	public String ep_possible_area;
	public int moveNum;
	public int onMove;
	public int halfMoveNum50;
    public int type; //1 : standard, 2: chess960
	
	public GameState() {
		board = new int[8][8];
		wkincheck = true;
		bkincheck = true;
		kingattackby = "";
		wkcancastle=true;
		wqcancastle=true;		
		bkcancastle=true;
		bqcancastle=true;		
		wkInitRookFile=7;
		wqInitRookFile=0;
		bkInitRookFile=7;
		bqInitRookFile=0;
		ep_possible_area="-";
		halfMoveNum50=0;
		type=GameEngineStd.VARIANT_STANDARD;
	}
	
	public GameState(GameState st) {
		board = new int[8][8];
        type=GameEngineStd.VARIANT_STANDARD;

		for (int f = 0; f < 8; f++)
			for (int x = 0; x < 8; x++)
				this.board[f][x] = st.board[f][x];
		
		this.wTime = st.wTime;
		this.bTime = st.bTime;
		this.wkincheck = st.wkincheck;
		this.bkincheck  = st.bkincheck;
		this.kingattackby  = st.kingattackby;
		this.wkcancastle = st.wkcancastle;
		this.wqcancastle = st.wqcancastle;
		this.bkcancastle = st.bkcancastle;
		this.bqcancastle = st.bqcancastle;
		this.wkInitRookFile = st.wkInitRookFile;
		this.wqInitRookFile = st.wqInitRookFile;
		this.bkInitRookFile = st.bkInitRookFile;
		this.bqInitRookFile = st.bqInitRookFile;
		this.ep_possible_area = st.ep_possible_area;		
		this.onMove = st.onMove;
		this.moveNum = st.moveNum;
		this.halfMoveNum50 = st.halfMoveNum50;
		this.type = st.type;
	}
	
	public GameState(String fen, int type) {
		// Starting from the defaults means absent FEN fields keep them: with fewer than three
		// fields, all four castling rights stay true.
		this();

		this.type = type;
		
		String [] s = fen.split(" ");
		String s_place_of_piece = s.length > 0 ? s[0] : "";
		String s_onMove = s.length > 1 ? s[1] : null;
		String s_castleRights = s.length > 2 ? s[2] : null;
		String s_ep_possible_area = s.length > 3 ? s[3] : null;
		String s_halfMoveNum50 = s.length > 4 ? s[4] : null;
		String s_moveNum = s.length > 5 ? s[5] : null;
		
		int x,y;
		char piece;
		// The first field must hold exactly one character per square, 64 in all, from a8 to h1,
		// with no slashes or digits. A shorter field throws StringIndexOutOfBoundsException. Index
		// 0 goes to board[0][7].
		for(int f = 0; f < 64; f++) {
			
			piece = s_place_of_piece.charAt(f);
			x = f % 8;
			y = 7 - f / 8;
			
			board[x][y] = GameEngineStd.CharToPiece(piece);
		};
		
		if(s_onMove != null && s_onMove.equals("b")) {
			onMove = GameEngineStd.BLACK;
		} else {
			onMove = GameEngineStd.WHITE;
		}	
		
		wkincheck = false;
		bkincheck = false;
		kingattackby = "";
		
		// A field with no recognised letter, such as "-", leaves all four rights false.
		if(s_castleRights != null) {
			wkcancastle=false;
			wqcancastle=false;		
			bkcancastle=false;
			bqcancastle=false;
			
			char c;
			for(int i=0; i<s_castleRights.length(); i++) {
				c = s_castleRights.charAt(i);
				switch(c) {			
				case 'K' :
					wkcancastle=true;
					if(this.type == GameEngineStd.VARIANT_FISCHERRANDOM) { //Chess960
						// The rook is searched to the right of the white king, only within indices
						// 56 to 63, which is the back rank in the 64-character layout. If the king
						// sits elsewhere, the loop never runs and the default file stays.
						for(int f = fen.indexOf("K")+1; f >= 56 && f < 64; f++) {
							if(fen.charAt(f) == 'R') {
								wkInitRookFile = f - 56;
								break;
							}
						}						
					}
					break;
				case 'Q' :
					wqcancastle=true;
					if(this.type == GameEngineStd.VARIANT_FISCHERRANDOM) { //Chess960
						for(int f = 56; f < fen.indexOf("K") && f < 64; f++) {
							if(fen.charAt(f) == 'R') {
								wqInitRookFile = f - 56;
								break;
							}
						}						
					}
					break;
				case 'k' :
					bkcancastle=true;
					if(this.type == GameEngineStd.VARIANT_FISCHERRANDOM) { //Chess960
						for(int f = fen.indexOf("k")+1; f > 0 && f < 8; f++) {
							if(fen.charAt(f) == 'r') {
								bkInitRookFile = f;
								break;
							}
						}						
					}
					break;
				case 'q' :
					bqcancastle=true;
					if(this.type == GameEngineStd.VARIANT_FISCHERRANDOM) { //Chess960
						for(int f = 0; f < fen.indexOf("k") && f < 8; f++) {
							if(fen.charAt(f) == 'r') {
								bqInitRookFile = f;
								break;
							}
						}						
					}
					break;
					}
					
					// File letters A to H (white) or a to h (black) name the castling rook
					// directly; K, Q, k and q fall outside that range. A rook index beyond the
					// king's index means king side. Example: "H" with the white king at index 60
					// gives 7 + 7*8 = 63 > 60, so wkInitRookFile becomes 63 - 56 = 7.
					String letter = String.valueOf(c); 
					if(Pattern.matches("^[A-Ha-h]$", letter)) { //Chess960 support
						boolean white = letter == letter.toUpperCase();
                        String sWhiteOrBlack = white ? "K":"k";
                        int iPosWhiteOrBlack = fen.indexOf(sWhiteOrBlack);
                        int iRank = white ? 7 : 0;

                        int rookFile = letter.toLowerCase().charAt(0) - 'a';
                        int posCastlingFar = rookFile + iRank * 8;

                         if(posCastlingFar > iPosWhiteOrBlack) {//King side
                             if(white) {
                                 wkcancastle = true;
                                wkInitRookFile = posCastlingFar - 7 * 8;
                            } else {
                                 bkcancastle = true;
                                 bkInitRookFile = posCastlingFar - 0 * 8;
                             }
                        } else { //Queen side
                             if(white) {
                                 wqcancastle = true;
                                 wqInitRookFile = posCastlingFar - 7 * 8;
                             } else {
                                 bqcancastle = true;
                                 bqInitRookFile = posCastlingFar - 0 * 8;
                             }
                         }
                     }
            }			
		};		
		
		// "-" leaves the default "-" in place.
		if(s_ep_possible_area != null 
				&& ! s_ep_possible_area.equals("-")) {
			ep_possible_area = s_ep_possible_area;
		};		
		
		// A non-numeric counter throws NumberFormatException. When a counter is absent,
		// halfMoveNum50 and moveNum both stay 0.
		if(s_halfMoveNum50 != null) {
			halfMoveNum50 = Integer.parseInt(s_halfMoveNum50);
		};		
		if(s_moveNum != null) {
			moveNum = Integer.parseInt(s_moveNum);
		};
		
	}
	
	public String toFen() {
		
		String sFen = "";
				
		// Ranks are written from index 7 down to 0, FEN's top-to-bottom order, with '/' between
		// them and a space after the last.
		for(int r = 7; r >= 0; r--) {
			// digit counts pending empty squares and becomes a character only when written.
			// Example: a rook followed by seven empty squares writes 'r', counts 6 for files 1 to
			// 6, then adds file 7 and writes '7'.
			char c, digit = 0;
			for(int f = 0; f < 8; f++) {
				c = GameEngineStd.PieceToChar(board[f][r]);
				if(c == ' ') {
					if(f == 7) {
						digit = (char) (digit + '0' + 1);
						sFen = sFen + digit;
						digit = 0;
					} else
						digit++;
				} else {
					if(digit > 0) {
						digit = (char) (digit + '0');
						sFen = sFen + digit;
						digit = 0;						
					}
					sFen = sFen + c;
				}
			};
			
			if(r == 0)
				sFen = sFen + " ";
			else
				sFen = sFen + "/";
		};
		
		if(onMove == GameEngineStd.WHITE)
			sFen = sFen + "w";
		else
			sFen = sFen + "b";
		
		sFen = sFen + " ";
		String sCastle = "";

        // Chess960 writes rook files as letters, uppercase for white: wkInitRookFile 7 gives 'H'.
        if(this.type == GameEngineStd.VARIANT_FISCHERRANDOM) { //Chess960
            if(wkcancastle) {
                sCastle = sCastle + (char)(wkInitRookFile + 'A');
            }
            if(wqcancastle) {
                sCastle = sCastle + (char)(wqInitRookFile + 'A');
            }
            if(bkcancastle) {
                sCastle = sCastle + (char)(bkInitRookFile + 'a');
            }
            if(bqcancastle) {
                sCastle = sCastle + (char)(bqInitRookFile + 'a');
            }
        } else {
            if(wkcancastle)
                sCastle = sCastle + "K";
            if(wqcancastle)
                sCastle = sCastle + "Q";
            if(bkcancastle)
                sCastle = sCastle + "k";
            if(bqcancastle)
                sCastle = sCastle + "q";
        }

        if(sCastle.equals(""))
			sCastle = "-";
		sFen = sFen + sCastle;
						
		sFen = sFen + " " + ep_possible_area;
		sFen = sFen + " " + halfMoveNum50;
		sFen = sFen + " " + moveNum;
		
		return sFen;
		
	}
	
	/**
	 * Debug text: one line per rank from the top, '-' for empty squares, then the move number and
	 * onMove as its integer code.
	 */
	public String toString() {
		String s = "";
		char c;
		for(int r = 7; r >= 0; r--) {
			for(int f = 0; f < 8; f++) {
				c = GameEngineStd.PieceToChar(board[f][r]);
				if(c == ' ')
					c = '-';
                s = s + c;
            }
			s = s + "\n";
		}
		s = s + moveNum + " " + onMove + " ";
		return s;
	}


}
