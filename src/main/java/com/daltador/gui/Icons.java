/*
 * Pixel-art icons for Canvas.icon, each an array of rows drawn top-down from the given x, y.
 * Canvas.icon fills each run of '#' in a row as one rectangle one pixel tall, so any other
 * character is left empty and rows may differ in length. Most icons are 7 or 8 pixels square; the
 * chevrons are narrower or shorter. Changing a string changes only the pixels drawn: no size is
 * stored, and each icon's width and height are its longest row and its row count.
 */
package com.daltador.gui;

/**
 * The menu's and the widget's pixel-art icons, drawn by {@link Canvas#icon}: one string per pixel
 * row, '#' lit and '.' empty.
 */
public final class Icons {
    /**
     * Holds only constants, so it is never instantiated.
     */
    private Icons() {}

    /**
     * Seven rows of seven. Canvas.icon turns row "###.###" drawn at x into two fills, x to x+3 and
     * x+4 to x+7, and ".##..##" into x+1 to x+3 and x+5 to x+7.
     */
    public static final String[] NOTE = {
            "..#####",
            "..#####",
            "..#...#",
            "..#...#",
            ".##..##",
            "###.###",
            ".#...#."};

    /**
     * Eight wide but only six rows tall, so it is shorter than its eight-wide neighbours.
     */
    public static final String[] DISCORD = {
            ".#....#.",
            "########",
            "##.##.##",
            "########",
            "########",
            ".##..##."};

    public static final String[] COFFEE = {
            ".#.#....",
            "........",
            "######..",
            "#######.",
            "######.#",
            "#######.",
            ".####..."};

    public static final String[] FLIP = {
            ".#.....",
            "#######",
            ".#.....",
            ".......",
            ".....#.",
            "#######",
            ".....#."};

    public static final String[] CLOSE = {
            "#.....#",
            ".#...#.",
            "..#.#..",
            "...#...",
            "..#.#..",
            ".#...#.",
            "#.....#"};

    public static final String[] REFRESH = {
            "..###.#",
            ".#...##",
            "#...###",
            "#......",
            "#.....#",
            ".#...#.",
            "..###.."};

    /**
     * Eight rows, the last all '.', so it draws nothing in its bottom row but still counts eight
     * rows.
     */
    public static final String[] GENERAL = {
            "..#.....",
            "########",
            "..#.....",
            "........",
            ".....#..",
            "########",
            ".....#..",
            "........"};

    public static final String[] PRESETS = {
            "########",
            "#......#",
            "#.####.#",
            "#......#",
            "#.####.#",
            "#......#",
            "########",
            "........"};

    /**
     * The last two rows are empty, so the lit pixels span only the top six rows of the eight.
     */
    public static final String[] COMMUNITY = {
            ".##..##.",
            ".##..##.",
            "........",
            "###..###",
            "########",
            "########",
            "........",
            "........"};

    public static final String[] LOOK = {
            "..####..",
            ".#....#.",
            "#.#..#.#",
            "#......#",
            "#.#...#.",
            "#....#..",
            ".#..#...",
            "..##...."};

    public static final String[] ANIMATION = {
            "##......",
            "####....",
            "######..",
            "########",
            "########",
            "######..",
            "####....",
            "##......"};

    public static final String[] LAYOUT = {
            "########",
            "........",
            "######..",
            "........",
            "########",
            "........",
            "####....",
            "........"};

    public static final String[] PLACE = {
            "..####..",
            ".######.",
            "###..###",
            "###..###",
            ".######.",
            "..####..",
            "...##...",
            "...##..."};

    public static final String[] WIDGET = {
            "########",
            "#......#",
            "#.##...#",
            "#.##.#.#",
            "#......#",
            "#.####.#",
            "#......#",
            "########"};

    public static final String[] PARTY = {
            "...#....",
            "...#....",
            "#.###.#.",
            ".#####..",
            "..###...",
            ".##.##..",
            "#.....#.",
            "........"};

    public static final String[] MODS = {
            "...##...",
            "...##...",
            "########",
            "########",
            "##....##",
            "##....##",
            "########",
            "########"};

    /**
     * Three wide and five tall; it is the mirror of CHEVRON_RIGHT, each row reversed.
     */
    public static final String[] CHEVRON_LEFT = {
            "..#",
            ".#.",
            "#..",
            ".#.",
            "..#"};

    public static final String[] CHEVRON_RIGHT = {
            "#..",
            ".#.",
            "..#",
            ".#.",
            "#.."};

    /**
     * Five wide and three tall; CHEVRON_DOWN is the same rows in reverse order.
     */
    public static final String[] CHEVRON_UP = {
            "..#..",
            ".#.#.",
            "#...#"};

    public static final String[] CHEVRON_DOWN = {
            "#...#",
            ".#.#.",
            "..#.."};

    /**
     * Seven rows of seven; the '.' cells inside are holes left undrawn, as Canvas.icon draws only
     * '#'.
     */
    public static final String[] INFO = {
            "..###..",
            ".##.##.",
            "#######",
            "###.###",
            "###.###",
            ".##.##.",
            "..###.."};

    /**
     * Seven rows of seven, matching the size of REFRESH.
     */
    public static final String[] RESET = {
            "#.###..",
            "##...#.",
            "###...#",
            "......#",
            "#.....#",
            ".#...#.",
            "..###.."};
}
