/*
 * Decodes the LSP relative semantic-token array, five integers per token, into absolute positions,
 * and names each token's type and modifiers from the feature's legend.
 */
package app.lsp

import com.altatix.languageserver.SemanticToken
import com.altatix.languageserver.SemanticTokensFeature

object SemanticTokenDecoder {
    fun decodeSemanticTokens(
        data: List<Int>,
        feature: SemanticTokensFeature
    ): List<SemanticToken> {
        // Fewer than five integers cannot hold one complete token.
        if (data.size < 5) return emptyList()
        val types = feature.tokenTypes
        val modifiers = feature.tokenModifiers
        val tokens = ArrayList<SemanticToken>(data.size / 5)
        var line = 0
        var character = 0
        // A trailing partial group is ignored: with 12 integers, only groups at 0 and 5 are read.
        for (index in 0 until data.size - data.size % 5 step 5) {
            val deltaLine = data[index]
            val deltaCharacter = data[index + 1]
            val length = data[index + 2]
            val typeIndex = data[index + 3]
            val modifierBits = data[index + 4]
            // Negative deltas drop the token without moving the running position.
            if (deltaLine < 0 || deltaCharacter < 0) continue
            line += deltaLine
            // From (2,10), delta (0,4) gives (2,14), while delta (1,4) gives (3,4).
            character = if (deltaLine == 0) character + deltaCharacter else deltaCharacter
            // The position has already advanced, so later tokens stay correct after skipping one
            // with a bad length or type.
            if (length <= 0 || typeIndex !in types.indices) continue
            // Bit i selects modifiers[i], so 5 yields modifiers 0 and 2; bits beyond the legend
            // are ignored, and ushr lets negative masks terminate.
            val activeModifiers = if (modifierBits == 0 || modifiers.isEmpty()) {
                emptyList()
            } else {
                buildList {
                    var remainingBits = modifierBits
                    for (modifierIndex in modifiers.indices) {
                        if (remainingBits == 0) break
                        if (remainingBits and 1 != 0) add(modifiers[modifierIndex])
                        remainingBits = remainingBits ushr 1
                    }
                }
            }
            tokens += SemanticToken(
                line = line,
                start = character,
                length = length,
                type = types[typeIndex],
                modifiers = activeModifiers
            )
        }
        return tokens
    }
}
