import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// 斗地主遊戲界面與規則管理。
public final class LandlordGame implements Screen {

    /// 遊戲狀態：1 輪到自己叫分，11 輪到自己跟牌，14 輪到自己首出，12/13 輪到其他座位。
    public byte state;
    public byte seatOffset; // 自己的座位號

    public ChatEntry[] seats;          // 三個座位（自己/座位1/座位2）
    public String[] seatTexts;         // 各座位的文字
    public byte turnSeat;              // 當前操作座位
    public byte leaderSeat;            // 地主座位

    public int currentBid;             // 当前最高叫分

    public String cards;               // 手牌字串
    public byte[] selected;            // 選牌標記（0/1）

    public int cursor;                 // 遊標位置

    public String playedCards;
    public String pickedPattern;
    public String rightPlay;
    public String leftPlay;
    public String bottomCards;              // 三張底牌
    public int bottomCardsTimer;
    public String statusText;
    public int countdown;

    public int currentSeat;
    public Image lordImage;
    public Image cardImage;

    public Image buttonImage;

    public Image focusImage;

    public String lastPattern;

    public String suggestion;

    public static LandlordGame instance;
    private String scoreText;

    public int tipX;

    public Vector tips;

    public int score;

    public Image clockImage;
    private String[] scores;
    private boolean hasScores;
    private String phizA;
    private String phizB;
    private String phizC;

    public Image backBuffer;

    /// 初始化遊戲介面與資源。
    public LandlordGame() {
        tipX = 208;
        tips = new Vector();
        scores = new String[3];
        hasScores = false;
        countdown = -2;
        cursor = -1;
        seats = new ChatEntry[3];
        seatTexts = new String[3];
        instance = this;
        GameCanvas.activeScreen = this;
    }

    /// 處理遊戲按鍵（移動/選牌/出牌/叫分）。
    public final int handleKey(int key) {
        final int action = GameCanvas.instance.getGameAction(key);

        // 1) 功能鍵
        if (key == -6) {
            GameCanvas.chatArea.parseMenu(GameCanvas.getSetting("gameS1"), true);
            return -1000;
        }

        if (key == -7 && selected != null) {
            // 右鍵：取消所有選取
            for (int i = 0; i < selected.length; i++) {
                selected[i] = '\u0000';
            }
            return -1000;
        }

        // 2) 按流程處理叫分
        if (state == 1) {
            if (currentBid < 1 && (key == Canvas.KEY_NUM1)) {
                GameCanvas.enqueueMessage("31");
                seatTexts[0] = "叫1分";
                state = 2;
                return -1000;
            }
            if (currentBid < 2 && key == Canvas.KEY_NUM2) {
                GameCanvas.enqueueMessage("32");
                seatTexts[0] = "叫2分";
                state = 2;
                return -1000;
            }
            if (currentBid < 3 && key == Canvas.KEY_NUM3) {
                GameCanvas.enqueueMessage("33");
                seatTexts[0] = "叫3分";
                state = 2;
                return -1000;
            }
            if (key == Canvas.KEY_NUM0) {
                GameCanvas.enqueueMessage("30");
                seatTexts[0] = "放弃";
                state = 2;
                return -1000;
            }
        } else if (state >= 10 && cards != null) {
            // 3) 遊戲中按鍵處理
            if (cursor < 0 || cursor > cards.length() - 1) {
                cursor = cards.length() - 1;
                return -1000;
            }
            if (state == 11 && (key == Canvas.KEY_NUM7)) {
                statusText = null;
                GameCanvas.enqueueMessage("5");
                seatTexts[0] = "放弃";
                playedCards = null;
                suggestion = null;
                setTurn(1, 30);
                return -1000;
            }
            if ((state == 11 || state == 14) && (key == Canvas.KEY_NUM1)) {
                statusText = null;
                String picked = selectedCards();
                if (picked != null) {
                    final int scoreBefore = score; // 出不了的炸彈不加倍
                    pickedPattern = analyzePattern(picked);
                    if (pickedPattern != null) {
                        final int pattern_compare_result = lastPattern != null ? comparePattern(pickedPattern, lastPattern)
                                : 1;
                        if (pattern_compare_result > 0) {
                            removeCards(picked);
                            if (cards.length() > 0) {
                                GameCanvas.enqueueMessage("5" + picked);
                                lastPattern = null;
                                statusText = null;
                                setTurn(1, 30);
                                return -1000;
                            }
                            GameCanvas.enqueueMessage("6" + picked);
                            cards = null;
                            selected = null;
                            countdown = -1;
                            return -1000;
                        }
                        score = scoreBefore;
                        if (pattern_compare_result == 0) {
                            statusText = "\u724c\u9762\u592a\u5c0f";// 牌面太小
                            return -1000;
                        }
                    }
                    statusText = "\u724c\u5f62\u4e0d\u5bf9";// 牌形不对
                }
                return -1000;
            }
            if (state == 11 && (key == Canvas.KEY_NUM3)) {
                statusText = null;
                if (suggestion == null) {
                    if (lastPattern != null) {
                        if (findBeating(lastPattern)) {
                            markSelection(suggestion);
                            seatTexts[0] = null;
                        } else {
                            GameCanvas.enqueueMessage("5");
                            seatTexts[0] = "放弃";
                            setTurn(1, 30);
                        }
                    }
                } else {
                    if (!findBeating(suggestion)) {
                        findBeating(lastPattern);
                    }
                    markSelection(suggestion);
                }
                return -1000;
            }
            if (action == Canvas.FIRE) {
                if (selected != null) {
                    selected[cursor] = (byte) ((selected[cursor] == 0) ? 1 : 0);
                }
                return -1000;
            }
            if (action == Canvas.LEFT) {
                if (cursor == 0) {
                    cursor = cards.length() - 1;
                } else {
                    cursor--;
                }
                return -1000;
            }
            if (action == Canvas.RIGHT) {
                if (cursor == cards.length() - 1) {
                    cursor = 0;
                } else {
                    cursor++;
                }
                return -1000;
            }
            if ((action == Canvas.DOWN || action == Canvas.UP) && cards.length() > 10) {
                if (cursor < 10) {
                    cursor += 10;
                } else {
                    cursor -= 10;
                }
                if (cursor > cards.length() - 1) {
                    cursor = cards.length() - 1;
                }
                return -1000;
            }
        }
        return -1000;
    }

    /// 遍歷處理收到的訊息佇列，直到處理完畢或遇到停止訊號。
    public final byte processMessages(Vector messages) {
        byte result;
        int i = 0;

        while (i < messages.size()) {
            result = handleMessage((String) messages.elementAt(i));

            if (result == 0) {
                i++;
                continue;
            }

            messages.removeElementAt(i);

            if (result < 0)
                break;
        }

        return 0;
    }

    /// 解析並處理後端傳來的指令，更新遊戲狀態與 UI。
    private byte handleMessage(String msg) {

        if (msg.startsWith("<*>newphiz")) {
				msg = msg.substring(12); // 前段為積分，後段為表情
				if (currentSeat == 0) {
					scores[0] = msg.substring(0, msg.indexOf(" "));

				}
				if (currentSeat == 1) {
					scores[1] = msg.substring(0, msg.indexOf(" "));
				}
				if (currentSeat == 2) {
					scores[2] = msg.substring(0, msg.indexOf(" "));
				}
				msg = msg.substring((msg.indexOf(" ") + 1), msg.length());
				if (currentSeat == 0) {
					phizA = msg;
				} else if (currentSeat == 1) {
					phizB = msg;

				} else {
					phizC = msg;

				}

				System.out.println(new StringBuffer("您的积分是:").append(scores)
						.append("您的表情是:").append(msg).append("您的id是  ")
						.append(currentSeat).toString());
				hasScores = true;// 加入积分系统

				return 1;
			}
					
        // <*> tip: 类型消息
        if (msg.startsWith("<*> tip:")) {
            tips.addElement(msg.substring(8, msg.length()));
            return 1;
        }

        // 游戏结束，选择再来一次
        if (msg.equals("91")) {
            score = 0;
            state = 0; // 新的一局：不留上一局的按鈕與牌
            cards = playedCards = rightPlay = leftPlay = null;
            GameCanvas.enqueueMessage("91");
            return 1;
        }

        // 游戏结束，离开
        if (msg.equals("92")) {
            GameCanvas.activeScreen = null;
            GameCanvas.enqueueMessage("92");
            return -1;
        }

        // 定座位
        if (msg.startsWith("<s>ddz/ddz.g")) {
            seatOffset = (byte) Integer.parseInt(msg.substring(13));
            currentBid = 0;
            return 1;
        }

        // 游戏得分
        if (msg.startsWith("<*>score ")) {
            scoreText = msg.substring(9);
            return 1;
        }

        if (!msg.startsWith("<*>")) {
            return 0;
        }

		switch (msg.charAt(3)) {

        case '1':
            // 加入新玩家
            scoreText = null;
            addSeat(msg);
            GameCanvas.enqueueMessage("D");
            return 1;

        case '2':
            // 收到手牌
            hasScores = false;
            cards = msg.substring(4);
            selected = new byte[cards.length()];
            cursor = cards.length() - 1;
            for (int i = 0; i < 3; i++) {
                seatTexts[i] = null;
            }
            seats[0].badgeCount = cards.length();
            return 1;

        case '3':
            // 三張底牌
            bottomCards = msg.substring(4);
            return 1;

        case '4':
            // 叫分結果
            final int bid_seat = msg.charAt(4) - 48;
            if (bid_seat == 9) {
                // 沒人叫地主
                bottomCards = null;
                for (int i = 0; i < 3; i++) {
                    seatTexts[i] = null;
                }
                statusText = null;
                GameCanvas.chatArea
                        .handleCommand("<pmg(x:\u001b)(c:[91]再来|[92]离开)>\u6ca1\u6709\u4eba\u53eb\u5206\u3002\u001a\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f");
                state = 6;
                countdown = -1;
                return 1;
            }
            final int bid_score = msg.charAt(5) - 48;
            if (bid_score == 9) {
                currentBid = 0;
            } else if (bid_score > currentBid) {
                seatTexts[currentSeat] = "\u53eb" + bid_score + "\u5206";
                currentBid = bid_score;
            } else {
                seatTexts[currentSeat] = "\u653e\u5f03";// 放弃
            }
            if (bid_seat == seatOffset) {
                state = 1;
            } else if (state == 1) {
                state = 2;
            }
            
            currentSeat = bid_seat - seatOffset;
            if (currentSeat < 0) {
                currentSeat += 3;
            }
            
            countdown = 15;
            return 1;

        case '5':
            // 地主攬牌
            leaderSeat = (byte) (msg.charAt(4) - 48);
            currentBid = msg.charAt(5) - 48;
            score = currentBid;
            
            // 撿三張底牌
            if (leaderSeat == seatOffset) {
                if (msg.length() <= 6) {
                    cards = sortChars(cards + bottomCards);
                }
                if (cards != null) {
                    cursor = cards.length() - 1;
                    selected = new byte[cards.length()];
                }
            }
            
            // 更新地主
            for (int i = 0; i < 3; i++) {
                if (seats[i].seatNumber == leaderSeat) {
                    if (msg.length() <= 6) {
                        seats[i].badgeCount = 20;
                    }
                    seats[i].flags = 1;
                } else {
                    if (msg.length() <= 6) {
                        seats[i].badgeCount = 17;
                    }
                    seats[i].flags = 0;
                }
            }
            
            if (msg.length() <= 6) {
                bottomCardsTimer = 1;
            } else {
                bottomCards = null;
            }
            
            for (int i = 0; i < 3; i++) {
                seatTexts[i] = null;
            }
            state = 10;
            return 1;

        case '6':
            // 收到座位1玩家出的牌
            if (msg.length() > 4) {
                rightPlay = msg.substring(4);
                lastPattern = analyzePattern(rightPlay);
                seats[1].badgeCount -= rightPlay.length();
                seatTexts[1] = null;
            } else {
                seatTexts[1] = "\u653e\u5f03";// 放弃
            }
            setTurn(2, 30);
            return 1;

        case '7':
            // 收到座位2玩家出的牌
            if (msg.length() > 4) {
                leftPlay = msg.substring(4);
                lastPattern = analyzePattern(leftPlay);
                seats[2].badgeCount -= leftPlay.length();
                seatTexts[2] = null;
            } else {
                seatTexts[2] = "\u653e\u5f03"; //放弃
            }
            statusText = null;
            state = 11;
            setTurn(0, 30);
            return 1;

        case '8':
            // 輪到某座位出牌
            turnSeat = (byte) (msg.charAt(4) - 48);
            countdown = (msg.length() > 5) ? 30 : 40;
            currentSeat = turnSeat - seatOffset;
            if (currentSeat < 0) {
                currentSeat += 3;
            }
            
            if (currentSeat == 0) {
                state = 14;
                if (cursor < 0 || cursor > cards.length() - 1) {
                    cursor = cards.length() - 1;
                }
            } else if (currentSeat == 1) {
                state = 12;
            } else {
                state = 13;
            }
            
            lastPattern = null;
            playedCards = null;
            rightPlay = null;
            leftPlay = null;
            for (int i = 0; i < 3; i++) {
                seatTexts[i] = null;
            }
            statusText = null;
            return 1;
            
        case '9':
            // 本局結束或有人退出
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {
            }

            bottomCards = null;
            final byte exit_seat = (byte) (msg.charAt(4) - 48);

            if (msg.length() < 6) {
                // 玩家強行退出，詢問是否繼續
                currentSeat = exit_seat - seatOffset;
                if (currentSeat < 0) {
                    currentSeat += 3;
                }
                GameCanvas.chatArea
                        .handleCommand(new StringBuffer("<pmg(x:\u001b)(c:[91]再来|[92]离开)>\u73A9\u5BB6\u201C"// 玩家“
                                ).append(seats[currentSeat].text).append(
                                "\u201D\u5F3A\u884C\u9000\u51FA\u3002\u001A\u662F\u5426\u7EE7\u7EED\u6E38\u620F\uFF1F"// ”强行退出。
                                ).toString());
                state = 15;
                countdown = -1;
            } else {
                // 解析三家手牌
                int comma1 = msg.indexOf(",");
                setSeatCards(msg.substring(5, comma1), (byte) 1);

                int comma2 = msg.indexOf(",", comma1 + 1);
                setSeatCards(msg.substring(comma1 + 1, comma2), (byte) 2);

                int comma3 = msg.indexOf(",", comma2 + 1);
                setSeatCards(msg.substring(comma2 + 1, comma3), (byte) 3);

                currentBid = Integer.parseInt(msg.substring(comma3 + 1));
                
                String prompt = "<pmg(x:\u001b)(c:[91]再来|[92]离开)>";
                if (scoreText != null) {
                    prompt += scoreText;
                }
                GameCanvas.chatArea.handleCommand(prompt);

            }

            // 清除文字、badge、倒計時
            for (int i = 0; i < 3; i++) {
                seatTexts[i] = null;
            }
            for (int i = 0; i < 3; i++) {
                seats[i].textOffset = 0;
            }
            countdown = -1;
            statusText = null;
            return 1;

        case 'A':
            // 玩家進/出
            currentSeat = (byte) (msg.charAt(4) - 48) - seatOffset;
            if (currentSeat < 0) {
                currentSeat += 3;
            }
            
            if (msg.endsWith("1")) {
                seatTexts[currentSeat] = "开始";
            } else {
                seatTexts[currentSeat] = "";
                seats[currentSeat] = null;
            }
            
            // 清除該座位的表情記錄
            if (currentSeat == 1) {
                phizB = null;
            }
            if (currentSeat == 2) {
                phizC = null;
            }
            
            // 清除遊戲狀態
            cards = null;
            rightPlay = null;
            leftPlay = null;
            playedCards = null;
            statusText = null;
            
            for (int i = 0; i < 3; i++) {
                if (seats[i] != null) {
                    seats[i].flags = 0;
                }
            }
            return 1;

        case 'B':
            // 自動出牌
            if (msg.length() > 4) {
                playedCards = msg.substring(4);
                removeCards(playedCards);
                statusText = "自动出牌";
            } else {
                playedCards = null;
                statusText = "自动放弃";
            }
            seatTexts[0] = null;
            setTurn(1, 30);
            return 1;

        case 'C':
            // 設置倒計時
            if (msg.length() > 4) {
                countdown = Integer.parseInt(msg.substring(4));
            } else {
                countdown = -1;
            }
            return 1;

        case 'D':
            // 玩家準備開始
            currentSeat = (byte) (msg.charAt(4) - 48) - seatOffset;
            if (currentSeat < 0) {
                currentSeat += 3;
            }
            if (cards == null) {
                seatTexts[currentSeat] = "开始";
            }      
            rightPlay = null;
            leftPlay = null;
            return 1;
            
        case 'E': {
            // 解析三家手牌，並停止處理後續訊息
            int comma1 = msg.indexOf(",");
            setSeatCards(msg.substring(4, comma1), (byte) 1);

            int comma2 = msg.indexOf(",", comma1 + 1);
            setSeatCards(msg.substring(comma1 + 1, comma2), (byte) 2);

            setSeatCards(msg.substring(comma2 + 1), (byte) 3);
            return -1;
        }

        case 'z':
            // 停止倒計時
            countdown = -1;
            return 1;

        case 'x':
            // 停止遊戲
            GameCanvas.activeScreen = null;
            return -1;

        default:
            return 0;
        }
    }

    /// 将新玩家加入到指定座位中。
private void addSeat(String msg)
{
final char seatChar = msg.charAt(4);
ChatEntry seat = new ChatEntry();
    
seat.seatNumber = (byte)(seatChar - 0x30);
   
currentSeat = seat.seatNumber - seatOffset;
if (currentSeat < 0) {
    currentSeat += 3;
}
       
if (currentSeat == 0) {
    seat.x = 0;
    seat.y = 168;
} else if (currentSeat == 1) {
    seat.x = 188;
    seat.y = 0;
    seat.textOffset = -1;
} else {
    seat.x = 0;
    seat.y = 0;
    seat.textOffset = 1;
}
        
int comma1 = msg.indexOf(",");
seat.text = msg.substring(5, comma1);
        
if (seat.textOffset == -1) {
    seat.textOffset = -GameCanvas.font.stringWidth(seat.text);
} else if (seat.textOffset == 1) {
    seat.textOffset = 16;
}
    
int comma2 = msg.indexOf(",", comma1 + 1);
String iconSubstring = null;
if (comma2 > 0) {
    iconSubstring = msg.substring(comma1 + 1, comma2);
    seat.badgeCount = Integer.parseInt(msg.substring(comma2 + 1));
} else {
    iconSubstring = msg.substring(comma1 + 1);
}
        
if (iconSubstring.length() == 2) {
    seat.iconIndex = (iconSubstring.charAt(0) - 0x30) * 9 + (iconSubstring.charAt(1) - 0x30);
}
        
seats[currentSeat] = seat;
  }


    /// 設置當前回合座位與倒數時間。
    private void setTurn(int seat, int timer) {
        currentSeat = seat;
        countdown = timer;
        seatTexts[seat] = null;
        turnSeat = seats[seat].seatNumber;
        
        if (seat == 0) {
            playedCards = null;
        } else if (seat == 1) {
            rightPlay = null;
            state = 12;
        } else {
            leftPlay = null;
            state = 13;
        }
    }

    /// 根據伺服器座位資訊設定三家牌面。
    private void setSeatCards(String cardStr, byte seatType) {
        int s = seatType - seatOffset;
        if (s < 0) {
            s += 3;
        }
        if (cardStr.length() == 0) {
            cardStr = null; // 打完的一家沒有牌可畫
        }
        
        if (s == 0) {
            cards = cardStr;
        } else if (s == 1) {
            rightPlay = cardStr;
        } else {
            leftPlay = cardStr;
        }
    }

    /// 取得目前選取的手牌字串。
    private String selectedCards() {
        String result = "";
        for (int i = selected.length - 1; i >= 0; i--) {
            if (selected[i] != 0) {
                result = cards.charAt(i) + result;
            }
        }
        return result.length() > 0 ? result : null;
    }

    /// 從手牌中移除已出的牌，並更新剩餘牌面狀態。
    private void removeCards(String cardsToRemove) {
        StringBuffer sb = new StringBuffer(cards);
        
        for (int i = cardsToRemove.length() - 1; i >= 0; i--) {
            char c = cardsToRemove.charAt(i);
            for (int j = sb.length() - 1; j >= 0; j--) {
                if (c == sb.charAt(j)) {
                    sb.deleteCharAt(j);
                    break;
                }
            }
        }
        
        playedCards = cardsToRemove;
        cards = sb.toString();
        
        // 更新badge計數並重置選擇
        seats[0].badgeCount = cards.length();
        selected = new byte[cards.length()];
        if (cursor >= cards.length()) {
            cursor = cards.length() - 1;
        }
        suggestion = null;
        state = 12;
    }

	/** 繪製遊戲畫面與 UI。 */
	public final void paint(Graphics g) {
		// 繪製背景（使用緩衝）

		drawBackground(g);

		// 繪製計分板
		g.setColor(0xFFFFFF);
		g.drawString("本局的得分是:" + this.score, 104, 0, Graphics.TOP
				| Graphics.HCENTER);

		int i;
		for (i = 0; i < 3; i++) {
			if (seats[i] != null) {
				seats[0].visible = false;
				seats[i].paint(g, turnSeat);
			}
			if (seats[i] != null && this.hasScores) {
				if (this.phizA != null) {
					seats[0].drawEntry(g, this.phizA, this.scores[0], 0);// 在座标处输出得分
				}
				if (this.phizB != null) {
					seats[1].drawEntry(g, this.phizB, this.scores[1], 1);// 在座标处输出得分
				}
				if (this.phizC != null) {
					seats[2].drawEntry(g, this.phizC, this.scores[2], 2);// 在座标处输出得分
				}
			}
		}

		// 繪製三張底牌
		if (bottomCards != null) {
			int bottomX = 84;
			int bottomY = 69;
			if (bottomCardsTimer == 0) {
				drawText(g, "www", bottomX, bottomY, 3, 48);
			} else {
				if (bottomCardsTimer >= 20 && bottomCardsTimer / 2 % 2 != 0) {
					// 閃爍：此幀不繪製
				} else {
					drawText(g, bottomCards, bottomX, bottomY, 3, 48);
				}
				bottomCardsTimer++;
				if (bottomCardsTimer > 30) {
					bottomCards = null;
					bottomCardsTimer = 0;
				}
			}
		}

		// 繪製座位2玩家出的牌（左側）
		if (leftPlay != null) {
			int leftX = 20;
			int leftY = 20;
			if (leftX + leftPlay.length() * 15 > 104) {
				drawText(g, leftPlay, leftX, leftY, 6, 84);
			} else {
				drawText(g, leftPlay, leftX, leftY, leftPlay.length(),
						leftPlay.length() * 15);
			}
		}

		// 繪製座位1玩家出的牌（右側）
		if (rightPlay != null) {
			int rightX = 208 - rightPlay.length() * 15 - 5;
			int rightY = 20;
			if (rightX < 104) {
				drawText(g, rightPlay, 104, rightY, 6, 104);
			} else {
				if (rightX > 119) {
					rightX -= 20;
				}
				drawText(g, rightPlay, rightX, rightY, rightPlay.length(),
						208 - rightX);
			}
		}

		// 繪製手牌
		if (cards != null) {
			int handX = 18;
			int handY = 208 - 20
					* (1 + cards.length() / 11);
			int maxWidth = 208 - handX;
			drawHand(g, handX, handY, 10, maxWidth);
		}

		// 繪製自己出的牌
		if (playedCards != null) {
			int playX = 20;
			int playY = 146;
			if (playedCards.length() > 8) {
				drawText(g, playedCards, playX, playY, 10, 188);
			} else {
				drawText(
						g,
						playedCards,
						40,
						playY,
						playedCards.length(),
						168);
			}
		}

		// 繪製按鈕
		if (state == 1) {
			for (int i2 = currentBid; i2 < 4; i2++) {
				drawButton(g, 32 * i2 + 1, 151, 3 + i2);
			}
		} else if (state == 11) {
			for (int i2 = 0; i2 < 3; i2++) {
				drawButton(g, 32 * i2 + 1, 151, i2);
			}
			drawButton(g, 97, 151, 7);
		} else if (state == 14) {
			drawButton(g, 1, 151, 0);
		}

		// 繪製倒計時
		if (countdown >= 0) {
			int clockX = 2;
			int clockY = 132;
			if (currentSeat == 1) {
				clockX = 150;
				clockY = 18;
			} else if (currentSeat == 2) {
				clockX = 0;
				clockY = 18;
			}

			if (clockImage == null) {
				clockImage = GameCanvas.loadImage("clock");
			}

			if (countdown % 2 == 0) {
				g.setClip(0, 0, 208, 208);
				g.setClip(clockX + 20, clockY + 3, 16, 16);
				g.drawImage(clockImage, clockX + 20, clockY, Graphics.TOP | Graphics.LEFT);
			} else {
				GameCanvas.drawNumber(g, clockX + 20, clockY + 3,
						"" + countdown, 0);
			}

			if (GameCanvas.frameCount % 6 == 0) {
				countdown--;
			}
		}

		// 繪製狀態文字
		if (statusText != null) {
			drawLine(g, 74, 124, statusText);
		}

		// 繪製座位文字
		for (i = 0; i < 3; i++) {
			if (seatTexts[i] != null) {
				int textX = 104;
				int textY = 150 - GameCanvas.fontHeight;

				if (i == 1) {
					textX = 162;
					textY = 18;
				} else if (i == 2) {
					textX = 18;
					textY = 18;
				}

				drawLine(g, textX, textY, seatTexts[i]);
			}
		}

		// 繪製提示
		if (!tips.isEmpty()) {
			if (tipX > -GameCanvas.font.stringWidth(tips.elementAt(0).toString())) {
				g.setClip(0, 0, 208, 208);
				g.setColor(0xffffff);
				g.fillRect(tipX, 104
						- GameCanvas.fontHeight / 2,
						GameCanvas.font.stringWidth(tips.elementAt(0).toString()),
						GameCanvas.fontHeight);
				g.setColor(0);
				g.drawString(tips.elementAt(0).toString(), tipX, 104
						- GameCanvas.fontHeight / 2,
						Graphics.TOP | Graphics.LEFT);
				tipX -= 5;
			} else {
				tipX = 208;
				tips.removeElementAt(0);
			}
		}

		GameCanvas.drawSpinner(g);
	}

    /// 繪製遊戲背景。
    private void drawBackground(Graphics g) {
        if (backBuffer == null) {
            backBuffer = Image.createImage(208, 208);
            Graphics bg = backBuffer.getGraphics();
            
            Image bgSprite = GameCanvas.loadImage("back");
            if (bgSprite != null) {
                for (int y = 0; y < 7; y++) {
                    int dy = y * 32;
                    for (int x = 0; x < 13; x++) {
                        int dx = x * 17;
                        bg.setClip(dx, dy, 17, 32);
                        bg.drawImage(bgSprite, dx - 116, dy, Graphics.TOP | Graphics.LEFT);
                    }
                }
                bg.setClip(46, 88, 116, 32);
                bg.drawImage(bgSprite, 46, 88, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        if (backBuffer != null) {
            g.setClip(0, 0, 208, 208);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /// 繪製單張牌。
    private void drawCard(Graphics g, int x, int y, int cardValue) {
        if (cardImage == null) {
            cardImage = GameCanvas.loadImage("card");
        }
        
        if (cardImage != null) {
            g.setClip(x, y, 15, Graphics.TOP | Graphics.LEFT);
            g.drawImage(cardImage, x - 15 * (cardValue % 11), y - cardValue / 11 * 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    /// 在指定區域繪製排成多列的牌文字。
    public final void drawText(Graphics g, String text, int x, int y, int cardsPerLine, int availableWidth) {
        int spacing = availableWidth / cardsPerLine > 15 ? 15 : availableWidth / cardsPerLine;
        
        for (int i = 0; i < text.length(); i++) {
            drawCard(g, x + i % cardsPerLine * spacing, y + i / cardsPerLine * 20, text.charAt(i) - 65);
        }
    }

    /// 繪製自己的手牌，並標記選取與遊標。
    private void drawHand(Graphics g, int x, int y, int cardsPerLine, int availableWidth) {
        if (cards == null || selected == null) {
            return;
        }
        
        int spacing = availableWidth / cardsPerLine > 15 ? 15 : availableWidth / cardsPerLine;
        
        for (int i = 0; i < cards.length(); i++) {
            int cardY = y + i / cardsPerLine * 20 - selected[i] * 4;
            drawCard(g, x + i % cardsPerLine * spacing, cardY, cards.charAt(i) - 65);
            
            if (i == cursor) {
                drawFocus(g, x + i % cardsPerLine * spacing - 1, 
                         y + i / cardsPerLine * 20 - selected[i] * 4 - 1,
                         (GameCanvas.frameCount / 2) % 2);
            }
        }
    }

    /// 繪製地主圖示。
    public final void drawLord(Graphics g, int x, int y) {
        if (lordImage == null) {
            lordImage = GameCanvas.loadImage("lord");
        }
        
        if (lordImage != null) {
            g.drawImage(lordImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /// 以白底黑字繪製一行文字。
    public static void drawLine(Graphics g, int x, int y, String text) {
        g.setClip(x, y, 208, GameCanvas.fontHeight);
        g.setColor(0xffffff);
        g.fillRect(x, y, GameCanvas.font.stringWidth(text), GameCanvas.fontHeight);
        g.setColor(0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ── 牌型判斷與檢查 ──

    /// 檢查字串中是否包含指定字元。
    private static boolean containsChar(String str, char c) {
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) {
                return true;
            }
        }
        return false;
    }

    /// 對字串中的字元進行排序。
    private static String sortChars(String str) {
        StringBuffer sb = new StringBuffer(str);
        int len = str.length();
        
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < len - 1; j++) {
                char c1 = sb.charAt(j);
                char c2 = sb.charAt(j + 1);
                if (c1 > c2) {
                    sb.setCharAt(j, c2);
                    sb.setCharAt(j + 1, c1);
                }
            }
        }
        return sb.toString();
    }

    /// 將牌轉換為牌面數值（用於牌型比較）。
    private static char cardValue(char card, boolean allowWildcard) {
        if (card <= 'B') {  // 大小王
            if (allowWildcard) {
                return (char) (card - 65 + 97);  // 轉小寫
            }
            return 'b';
        }
        return (char) ((card - 67) / 4 + 99);  // 一般牌
    }

    /// 分析出牌組合，返回牌型描述字串。
    private String analyzePattern(String cardsPlayed) {
        // 王炸
        if (cardsPlayed.equals("AB")) {
            score *= 2;
            return "5N";
        }
        
        // 單牌
        if (cardsPlayed.length() == 1) {
            return "1" + cardValue(cardsPlayed.charAt(0), true);
        }
        
        // 分析各種牌組
        String singles = countRank(cardsPlayed, 1, false);
        String pairs = countRank(cardsPlayed, 2, false);
        String triples = countRank(cardsPlayed, 3, false);
        String quads = countRank(cardsPlayed, 4, false);
        
        // 炸彈/四帶二
        if (quads.length() == 1) {
            if (triples.length() == 0) {
                if (singles.length() == 0 && pairs.length() == 0) {
                    score *= 2;
                    return "5" + quads;
                }
                if (singles.length() == 0 && pairs.length() == 2) {
                    return "4" + quads + "2" + pairs;
                }
                if (singles.length() == 2 && pairs.length() == 0) {
                    return "4" + quads + "1" + singles;
                }
            }
        } else if (triples.length() == 1) {
            // 三帶型
            if (singles.length() == 0 && pairs.length() == 0) {
                return "3" + triples;
            }
            if (singles.length() == 1 && pairs.length() == 0) {
                return "3" + triples + "1" + singles;
            }
            if (singles.length() == 0 && pairs.length() == 1) {
                return "3" + triples + "2" + pairs;
            }
        } else if (triples.length() > 1) {
            // 飛機（三帶）
            if (isConsecutive(triples)) {
                if (triples.length() == pairs.length() && singles.length() == 0) {
                    return "3" + triples + "2" + pairs;
                }
                if (triples.length() == singles.length() && pairs.length() == 0) {
                    return "3" + triples + "1" + singles;
                }
                if (pairs.length() == 0 && singles.length() == 0) {
                    return "3" + triples;
                }
            }
        } else if (pairs.length() > 0) {
            // 對子
            if (singles.length() == 0) {
                if (pairs.length() > 2) {
                    // 連對（3對以上）
                    if (isConsecutive(pairs) && !containsChar(pairs, 'b') && !containsChar(pairs, 'c')) {
                        return "2" + pairs;
                    }
                } else if (pairs.length() == 1) {
                    if (!pairs.equals("b")) {
                        return "2" + pairs;
                    }
                }
            }
        } else if (singles.length() > 0 && singles.length() > 4) {
            // 順子（5張以上）
            if (isConsecutive(singles) && !containsChar(singles, 'b') && !containsChar(singles, 'c')) {
                return "1" + singles;
            }
        }
        
        return null;  // 無效組合
    }

    /// 統計手牌中指定數量的牌，並回傳點數集合。
    private String countRank(String cards, int count, boolean atLeast) {
        byte[] counts = new byte[14];
        
        for (int i = 0; i < cards.length(); i++) {
            char card = cards.charAt(i);
            int value = cardValue(card, false) - 98;
            counts[value]++;
        }
        
        String result = "";
        for (int i = 0; i < 14; i++) {
            boolean matches = false;
            if (atLeast) {
                if (counts[i] >= count && (count != 2 || i != 0)) {
                    matches = true;
                }
            } else {
                if (counts[i] == count && (count != 2 || i != 0)) {
                    matches = true;
                }
            }
            
            if (matches) {
                result += (char) (i + 98);
            }
        }
        
        return result;
    }

    /// 取得去重後的牌面集合字串。
    private String uniqueChars(String cards) {
        byte[] counts = new byte[15];
        
        for (int i = 0; i < cards.length(); i++) {
            char card = cards.charAt(i);
            int value = cardValue(card, true) - 97;
            counts[value]++;
        }
        
        String result = "";
        for (int i = 0; i < 15; i++) {
            if (counts[i] > 0) {
                result += (char) (i + 97);
            }
        }
        
        return result;
    }

    /// 檢查字串是否為連續字元（如順子、飛機）。
    private static boolean isConsecutive(String sequence) {
        if (sequence.length() < 2) {
            return true;
        }
        
        char lastChar = sequence.charAt(0);
        for (int i = 1; i < sequence.length(); i++) {
            char currentChar = sequence.charAt(i);
            if (currentChar - lastChar != 1) {
                return false;
            }
            lastChar = currentChar;
        }
        
        return true;
    }

    /// 比較兩個牌型字串的大小。
    private static int comparePattern(String pattern1, String pattern2) {
        // 王炸最大
        if (pattern1.equals("5N")) {
            return 1;
        }
        
        // 比較長度
        if (pattern1.length() != pattern2.length()) {
            if (pattern1.charAt(0) == '5') {  // 炸彈
                return 1;
            }
            return -1;
        }
        
        // 比較類型
        char type1 = pattern1.charAt(0);
        char type2 = pattern2.charAt(0);
        
        if (type1 != type2) {
            if (type1 == '5') {
                return 1;
            }
            return -1;
        }
        
        // 跳過主點數，比較其他部分
        int lastIndex = 2;
        if (pattern1.length() > 2) {
            while (pattern1.charAt(lastIndex) > 57) {  // 大於 '9'
                lastIndex++;
                if (lastIndex == pattern1.length()) {
                    break;
                }
            }
            if (lastIndex < pattern1.length()) {
                if (pattern1.charAt(lastIndex) != pattern2.charAt(lastIndex)) {
                    return -1;
                }
            }
        }
        
        // 比較主點數
        if (pattern1.charAt(1) >= pattern2.charAt(1)) {
            return 0;
        }
        
        return 1;
    }

    /// 找出可壓過上一手的牌組。
    private boolean findBeating(String lastPattern) {
        char patternType = lastPattern.charAt(0);
        
        // 炸彈
        if (patternType == '5') {
            String quads = countRank(cards, 4, true);
            char targetRank = lastPattern.charAt(1);
            
            for (int i = quads.length() - 1; i >= 0; i--) {
                char rank = quads.charAt(i);
                if (rank < targetRank) {
                    suggestion = "5" + rank;
                    return true;
                }
            }
            
            if (containsChar(cards, 'A') && containsChar(cards, 'B')) {
                suggestion = "5N";  // 王炸
                return true;
            }
        }
        // 四帶
        else if (patternType == '4') {
            String quads_list = countRank(cards, 4, true);
            char subtype = lastPattern.charAt(2);
            char targetRank = lastPattern.charAt(1);
            String base_quad = null;
            
            for (int i = quads_list.length() - 1; i >= 0; i--) {
                char rank = quads_list.charAt(i);
                if (rank < targetRank) {
                    base_quad = "4" + rank;
                    break;
                }
            }
            
            if (base_quad != null) {
                if (subtype == 49) {  // 帶兩張單牌
                    String singles = countRank(cards, 1, true);
                    if (singles.length() > 2) {
                        String extra = pickKickers(base_quad, singles, 2);
                        suggestion = base_quad + "1" + extra;
                        return true;
                    }
                } else {  // 帶兩對
                    String pairs = countRank(cards, 2, true);
                    if (pairs.length() > 2) {
                        String extra = pickKickers(base_quad, pairs, 2);
                        suggestion = base_quad + "2" + extra;
                        return true;
                    }
                }
            }
        }
        // 三帶/飛機
        else if (patternType == '3') {
            // 找出帶牌類型字元的位置
            char eye_char = 49;  // '1'
            int eyes = 2;
            
            if (lastPattern.length() > 2) {
                do {
                    eye_char = lastPattern.charAt(eyes);
                    if (eye_char <= 57) {
                        break;
                    }
                    eyes++;
                } while (eyes != lastPattern.length());
            }
            
            int length = eyes - 1;
            char targetRank = lastPattern.charAt(eyes - 1);
            String triples = countRank(cards, 3, true);
            String base_triples = null;
            
            for (int i = triples.length() - 1; i >= 0; i--) {
                char rank = triples.charAt(i);
                if (rank < targetRank && i + 1 >= length) {
                    String subseq = triples.substring(i - length + 1, i + 1);
                    if (isConsecutive(subseq)) {
                        if (length <= 1 || !containsChar(subseq, 'c')) {
                            base_triples = "3" + subseq;
                            break;
                        }
                    }
                }
            }
            
            if (base_triples != null) {
                if (eyes == lastPattern.length()) {
                    suggestion = base_triples;
                    return true;
                }
                
                if (eye_char == 49) {  // 帶單牌
                    String singles = countRank(cards, 1, true);
                    if (singles.length() >= 2 * length) {
                        String extra = pickKickers(base_triples, singles, length);
                        suggestion = base_triples + "1" + extra;
                        return true;
                    }
                } else {  // 帶對子
                    String pairs = countRank(cards, 2, true);
                    if (pairs.length() >= 2 * length) {
                        String extra = pickKickers(base_triples, pairs, length);
                        suggestion = base_triples + "2" + extra;
                        return true;
                    }
                }
            }
        }
        // 對子/連對
        else if (patternType == '2') {
            int length = lastPattern.length() - 1;
            char targetRank = lastPattern.charAt(lastPattern.length() - 1);
            String pairs = countRank(cards, 2, true);
            
            for (int i = pairs.length() - 1; i >= 0; i--) {
                char rank = pairs.charAt(i);
                if (rank < targetRank && i + 1 >= length) {
                    String subseq = pairs.substring(i - length + 1, i + 1);
                    if (isConsecutive(subseq)) {
                        if (length > 2) {
                            if (!containsChar(subseq, 'b') && !containsChar(subseq, 'c')) {
                                suggestion = "2" + subseq;
                                return true;
                            }
                        } else if (length == 1) {
                            suggestion = "2" + subseq;
                            return true;
                        }
                    }
                }
            }
        }
        // 單牌/順子
        else if (patternType == '1') {
            int length = lastPattern.length() - 1;
            char targetRank = lastPattern.charAt(lastPattern.length() - 1);
            String singles = countRank(cards, 1, true);
            
            if (lastPattern.length() == 2) {
                singles = uniqueChars(cards);
            }
            
            for (int i = singles.length() - 1; i >= 0; i--) {
                char rank = singles.charAt(i);
                if (rank < targetRank && i + 1 >= length) {
                    String subseq = singles.substring(i - length + 1, i + 1);
                    if (isConsecutive(subseq)) {
                        if (length > 4) {
                            if (!containsChar(subseq, 'b') && !containsChar(subseq, 'c')) {
                                suggestion = "1" + subseq;
                                return true;
                            }
                        } else if (length == 1) {
                            suggestion = "1" + subseq;
                            return true;
                        }
                    }
                }
            }
        }
        
        // 考慮出炸彈
        if (patternType < '5') {
            String bombs = countRank(cards, 4, true);
            if (bombs.length() - 1 >= 0) {
                char bomb = bombs.charAt(bombs.length() - 1);
                suggestion = "5" + bomb;
                return true;
            }
            
            if (containsChar(cards, 'A') && containsChar(cards, 'B')) {
                suggestion = "5N";
                return true;
            }
        }
        
        return false;
    }

    /// 從手牌中挑選指定數量的牌作為帶牌。
    private String pickKickers(String exclude, String available, int count) {
        String result = "";
        
        for (int i = available.length() - 1; result.length() < count; i--) {
            char kicker = available.charAt(i);
            if (!containsChar(exclude, kicker)) {
                result = kicker + result;
            }
        }
        
        return result;
    }

    /// 根據牌型標記選牌狀態（自動選牌）。
    private void markSelection(String pattern) {
        selected = new byte[cards.length()];
        
        if (pattern.equals("5N")) {
            // 王炸
            selectRank('b', 2);
            return;
        }
        
        if (pattern.startsWith("5")) {
            // 炸彈
            selectRank(pattern.charAt(1), 4);
            return;
        }
        
        if (pattern.length() == 2) {
            // 單牌、對子、三張
            selectRank(pattern.charAt(1), pattern.charAt(0) - 48);
            return;
        }
        
        // 順子、連對、飛機等
        char quantity = pattern.charAt(0);
        
        for (int i = 1; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c > 57) {  // 大於 '9'，是點數，依目前張數選取
                selectRank(c, quantity - 48);
            } else {
                quantity = c;
            }
        }
    }

    /// 選取指定點數的牌，供自動選牌使用。
    private void selectRank(char rank, int count) {
        int selected_count = 0;
        
        while (selected_count < count) {
            for (int i = 0; i < cards.length(); i++) {
                char card = cards.charAt(i);
                
                if (rank == 'a' || rank == 'b' && count == 1 && cards.indexOf('B') >= 0) {
                    // 單張的王依 analyzePattern 的記法（帶牌的 b 可以是大王）
                    if (cardValue(card, true) == rank) {
                        selected[i] = 1;
                        return;
                    }
                } else {
                    // 一般牌
                    if (cardValue(card, false) == rank && selected[i] == 0) {
                        selected[i] = 1;
                        selected_count++;
                    }
                }
                
                if (selected_count == count) {
                    break;
                }
            }
        }
    }

    /// 繪製按鈕（指定顯示狀態）。
    private void drawButton(Graphics g, int x, int y, int state) {
        if (buttonImage == null) {
            buttonImage = GameCanvas.loadImage("btn");
        }
        
        if (buttonImage != null) {
            g.setClip(x, y, 30, 15);
            g.drawImage(buttonImage, x - 30 * state, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /// 繪製游標框（指定顯示狀態）。
    private void drawFocus(Graphics g, int x, int y, int state) {
        if (focusImage == null) {
            focusImage = GameCanvas.loadImage("focus");
        }
        
        if (focusImage != null) {
            g.setClip(x, y, 17, 22);
            g.drawImage(focusImage, x - 17 * state, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
