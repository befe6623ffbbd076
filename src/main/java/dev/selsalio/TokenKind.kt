/*
 * Lists the five categories a token can be tagged with.
 */
package dev.selsalio

enum class TokenKind { COMMENT, KEYWORD, STRING, NUMBER, NAME }
