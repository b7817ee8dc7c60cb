// Stand-in for Brigadier's ParseResults: how far a typed command parsed, through which nodes, with which arguments.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    /** A matched node and the input range [start, end) it read. */
    record ParsedNode<S>(CommandNode<S> node, int start, int end) {}

    final S source;
    final String input;
    final List<ParsedNode<S>> nodes;
    final Map<String, Object> arguments;
    /** Where parsing stopped; the whole input parsed when this equals its length. */
    final int cursor;
    /** Why no child matched at cursor. */
    final List<CommandSyntaxException> errors;

    ParseResults(S source, String input, List<ParsedNode<S>> nodes, Map<String, Object> arguments, int cursor,
                 List<CommandSyntaxException> errors) {
        this.source = source;
        this.input = input;
        this.nodes = nodes;
        this.arguments = arguments;
        this.cursor = cursor;
        this.errors = errors;
    }
}

