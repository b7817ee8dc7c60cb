// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses typed commands (no leading '/'),
// runs them and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.ParseResults.ParsedNode;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command of the last matched node, once the whole input has parsed. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.cursor < parse.input.length()) {
            if (parse.errors.size() == 1) throw parse.errors.get(0);
            throw new CommandSyntaxException(parse.nodes.isEmpty() ? "Unknown or incomplete command" : "Incorrect argument for command",
                    parse.input, parse.cursor);
        }
        Command<S> command = parse.nodes.isEmpty() ? null : parse.nodes.get(parse.nodes.size() - 1).node().getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", parse.input, parse.cursor);
        return command.run(new CommandContext<>(parse.source, parse.arguments));
    }

    public ParseResults<S> parse(String command, S source) {
        return parseChildren(root, new StringReader(command), source, List.of(), Map.of());
    }

    /**
     * Tries each child of node at the reader's cursor (literals first) and goes on into the children of one
     * that matches. The first parse that reads the whole input wins, else the one that got furthest.
     */
    private ParseResults<S> parseChildren(CommandNode<S> node, StringReader reader, S source,
                                          List<ParsedNode<S>> path, Map<String, Object> arguments) {
        int start = reader.getCursor();
        List<CommandSyntaxException> errors = new ArrayList<>();
        ParseResults<S> best = new ParseResults<>(source, reader.getString(), path, arguments, start, errors);
        for (CommandNode<S> child : node.getChildren()) {
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument", reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                // A literal that does not match is no error; a bad argument value is.
                if (!(child instanceof LiteralCommandNode)) errors.add(e);
                continue;
            }
            List<ParsedNode<S>> childPath = new ArrayList<>(path);
            childPath.add(new ParsedNode<>(child, start, reader.getCursor()));
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseChildren(child, reader, source, childPath, childArguments);
            } else {
                result = new ParseResults<>(source, reader.getString(), childPath, childArguments, reader.getCursor(), List.of());
            }
            if (result.cursor == reader.getString().length()) return result;
            if (result.cursor > best.cursor) best = result;
        }
        return best;
    }

    /** Completions for the word at the end of the parsed input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        int end = parse.input.length();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParsedNode<S> parsed : parse.nodes) {
            // The word still being typed is offered again among its siblings.
            if (parsed.end() >= end) {
                start = parsed.start();
                break;
            }
            parent = parsed.node();
            start = parsed.end() + 1;
        }
        if (start > end) return Suggestions.empty();
        CommandContext<S> context = new CommandContext<>(parse.source, parse.arguments);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            try {
                all.add(child.listSuggestions(context, new SuggestionsBuilder(parse.input, start)).join());
            } catch (CommandSyntaxException ignored) {
                // A provider that cannot suggest adds nothing.
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
