package se.krka.kahlua.stdlib;

import se.krka.kahlua.vm.JavaFunction;

/**
 * Stand-in for the type of the host's coroutine library functions, which kjit leaves to the
 * interpreter. The stand-in runs no coroutines, so it makes none.
 */
public abstract class CoroutineLib implements JavaFunction {
}
