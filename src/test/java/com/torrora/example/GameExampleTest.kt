package com.torrora.example

/** The example, run by the test suite: it must work from a clean checkout. */
class GameExampleTest : GameExample()
