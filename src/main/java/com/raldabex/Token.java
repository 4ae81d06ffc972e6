package com.raldabex;

/**
 * One token of an events.txt line, made by events' tokenizers.
 * type: 0 word, 1 comparison operator, 2 quoted string (quotes already stripped), 3 "(" or ")",
 * 4 variable. A word that starts with '$' (as in "$count" or "$TIME$") is a variable: its type
 * becomes 4 and its key events.$VAR. Any other word whose text is one of events.Keywords, in any
 * case, keeps type 0 and gets the position of that keyword as key. Everything else has key -1,
 * which matches no keyword code.
 */
class Token {
	final String data;
	final int type;
	final int key;

	Token(String data, int type) {
		this.data = data;
		if (type == 0 && data.length() > 1 && data.charAt(0) == '$') {
			this.type = 4;
			this.key = events.$VAR;
		}
		else {
			int k = -1;
			if (type == 0) {
				for (int i = 0; i < events.Keywords.length && k == -1; i++) {
					if (events.Keywords[i].equalsIgnoreCase(data)) { k = i; }
				}
			}
			this.type = type;
			this.key = k;
		}
	}
}
