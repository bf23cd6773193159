package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;

/** Stand-in for Mojang's brigadier argument node: a named word parsed by its type. */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final StringArgumentType type;

    private RequiredArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Accepts only the string type, where brigadier takes any ArgumentType.
     */
    public static <S> RequiredArgumentBuilder<S, String> argument(String name, StringArgumentType type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    public String getName() {
        return name;
    }

    public StringArgumentType getType() {
        return type;
    }
}
