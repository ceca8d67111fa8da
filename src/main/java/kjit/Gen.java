/*
 * Compiles one Kahlua Lua 5.1 prototype into a JVM class that extends kjit.Compiled and runs the
 * prototype's instructions in a generated body method, with each Lua register held in its own
 * local slot. check rejects prototypes the emitter cannot handle. The constructor then pre-scans
 * the code for block leaders, skipped data words, closure-captured registers and open-value bases,
 * which body and its emit helpers read while generate builds and measures the class. Static
 * mutation settings let exactly one counted instruction site be altered during emission. After
 * generate, a non-null refusal means the bytes must not be used.
 */
package kjit;

import java.lang.classfile.Attributes;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.Label;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.util.function.Predicate;

import se.krka.kahlua.vm.Prototype;

import static java.lang.constant.ConstantDescs.*;

/** Translates a Kahlua Prototype to JVM bytecode via the ClassFile API. */
final class Gen {
  /** Max generated body size in bytes. */
  static final int MAX_CODE = Integer.getInteger("kjit.maxCode", 7900);

  // mutation kinds (0 = off): 1 inverts a comparison branch 2 drops the first call result
  // 3 loads the next constant 4 turns add into sub 5 drops a move
  static int mutKind, mutSite, mutCount; // mutSite<0 = count sites only
  /**
   * mutCount advances on every eligible emission in mut, so with mutSite below zero nothing fires
   * and the run only counts sites. In this text the pc is the instruction index, and the line is
   * -1 when the line table is too short.
   */
  static String mutApplied; // set when a site fires: "kind <k> <file>:<name>:<line> pc <pc>"
  /** If set, only protos satisfying the predicate are eligible. */
  static Predicate<Prototype> mutFilter;

  /**
   * Type descriptors for the runtime and Kahlua classes that the generated code calls into; they
   * are written into the class file as given, so they must name the real classes.
   */
  static final ClassDesc CD_Compiled = ClassDesc.of("kjit.Compiled");
  static final ClassDesc CD_RT = ClassDesc.of("kjit.RT");
  static final ClassDesc CD_Res = ClassDesc.of("kjit.Res");
  static final ClassDesc CD_KJit = ClassDesc.of("kjit.KJit");
  static final ClassDesc CD_T = ClassDesc.of("se.krka.kahlua.vm.KahluaThread");
  static final ClassDesc CD_Cl = ClassDesc.of("se.krka.kahlua.vm.LuaClosure");
  static final ClassDesc CD_Up = ClassDesc.of("se.krka.kahlua.vm.UpValue");
  static final ClassDesc CD_Proto = ClassDesc.of("se.krka.kahlua.vm.Prototype");
  static final ClassDesc CD_Tab = ClassDesc.of("se.krka.kahlua.vm.KahluaTable");
  static final ClassDesc CD_Plat = ClassDesc.of("se.krka.kahlua.vm.Platform");
  static final ClassDesc CD_KU = ClassDesc.of("se.krka.kahlua.vm.KahluaUtil");
  static final ClassDesc CD_JF = ClassDesc.of("se.krka.kahlua.vm.JavaFunction");
  static final ClassDesc CD_Frame = ClassDesc.of("se.krka.kahlua.vm.LuaCallFrame");
  static final ClassDesc CD_Co = ClassDesc.of("se.krka.kahlua.vm.Coroutine");
  /**
   * Object array type, used for argument, vararg, result and SETLIST arrays.
   */
  static final ClassDesc CD_OA = CD_Object.arrayType();
  static final ClassDesc CD_UA = CD_Up.arrayType();
  static final ClassDesc CD_Bool = ClassDesc.of("java.lang.Boolean");

  /**
   * Signature of exec and body: thread, closure, result holder, argument count, four inline
   * arguments and an optional argument array. This order fixes local slots 1 to 9 (T, CL, OUT,
   * NARGS, A0..A3, ARGV), with slot 0 as this.
   */
  static final MethodTypeDesc EXEC =
      MethodTypeDesc.of(CD_int, CD_T, CD_Cl, CD_Res, CD_int,
          CD_Object, CD_Object, CD_Object, CD_Object, CD_OA);

  // Helper signatures: (thread, this, closure, pc, operands...)
  static final MethodTypeDesc ARITH =
      MethodTypeDesc.of(CD_Object, CD_T, CD_Compiled, CD_Cl, CD_int, CD_Object, CD_Object);
  /**
   * Same (thread, this, closure, pc) prefix as ARITH, but with a single operand.
   */
  static final MethodTypeDesc UNARY =
      MethodTypeDesc.of(CD_Object, CD_T, CD_Compiled, CD_Cl, CD_int, CD_Object);
  /**
   * Returns a JVM boolean, which the generated code branches on directly with ifeq/ifne.
   */
  static final MethodTypeDesc CMP =
      MethodTypeDesc.of(CD_boolean, CD_T, CD_Compiled, CD_Cl, CD_int, CD_Object, CD_Object);
  /**
   * Callee, argument count and four inline arguments; slots past the count are passed as null.
   */
  static final MethodTypeDesc CALLK =
      MethodTypeDesc.of(CD_int, CD_T, CD_Compiled, CD_Cl, CD_int, CD_Res,
          CD_Object, CD_int, CD_Object, CD_Object, CD_Object, CD_Object);
  /**
   * Callee plus an argument array and its length, for open or more than four arguments.
   */
  static final MethodTypeDesc CALLV =
      MethodTypeDesc.of(CD_int, CD_T, CD_Compiled, CD_Cl, CD_int, CD_Res,
          CD_Object, CD_OA, CD_int);

  /** Why a prototype cannot be compiled, or null if it can. */
  static String check(Prototype p) {
    // The scan stops at the first problem and returns its reason; the constructor relies on the
    // words this accepts, such as the pseudo-instructions after CLOSURE.
    int[] code = p.code;
    if (code == null || code.length == 0) return "empty";
    // Caps on instruction count and register count; exceeding either refuses the prototype before
    // any code is emitted.
    if (code.length > 3000) return "generated method too large (instructions)";
    if (p.maxStacksize > 250) return "too many registers";
    // Open-value discipline: an open consumer (B==0) must directly follow an
    // open producer, and a producer must be consumed by the next instruction.
    // This keeps open state only between that adjacent pair.
    boolean prevProducer = false;
    // The loop index is advanced past data words and closure pseudo-instructions inside the loop,
    // so only real instructions are classified.
    for (int pc = 0; pc < code.length; pc++) {
      int op = op(code[pc]);
      // Opcodes above OP_VARARG (37) are outside Lua 5.1 and have no case in body.
      if (op > OP_VARARG) return "bad opcode " + op;
      // An open consumer takes values up to the top left by the instruction before it: CALL,
      // TAILCALL or RETURN with B == 0, or SETLIST with B == 0.
      boolean consumer = ((op == OP_CALL || op == OP_TAILCALL || op == OP_RETURN) && B(code[pc]) == 0)
          || (op == OP_SETLIST && B(code[pc]) == 0);
      if (consumer && !prevProducer) return "open consumer without producer at " + pc;
      if (!consumer && prevProducer) return "open producer not consumed at " + (pc - 1);
      // Producers are CALL with C == 0, VARARG with B == 0, and every TAILCALL, so a TAILCALL must
      // be followed directly by an open consumer. Example: VARARG B=0 followed by CALL B=0 passes,
      // while VARARG B=0 followed by MOVE fails on the next iteration.
      prevProducer = (op == OP_CALL && C(code[pc]) == 0) || (op == OP_VARARG && B(code[pc]) == 0)
          || op == OP_TAILCALL;
      // Any GETGLOBAL whose constant is the string "coroutine" refuses the whole prototype.
      if (op == OP_GETGLOBAL && "coroutine".equals(p.constants[Bx(code[pc])]))
        return "uses coroutine";
      // With C == 0 the following word holds the SETLIST batch number (read back in body), so it
      // must not be decoded as an opcode.
      if (op == OP_SETLIST && C(code[pc]) == 0) pc++; // next word is data
      if (op == OP_CLOSURE) {
        // Validate pseudo-instruction sequence (MOVE/GETUPVAL only).
        Prototype child = p.prototypes[Bx(code[pc])];
        // The numUpvalues words after CLOSURE are pseudo-instructions. Each must be MOVE (capture
        // local register B) or GETUPVALUE (reuse enclosing upvalue B), the only two forms the
        // CLOSURE case in body emits.
        for (int k = 0; k < child.numUpvalues; k++) {
          int pseudo = code[pc + 1 + k];
          if (op(pseudo) != OP_MOVE && op(pseudo) != OP_GETUPVALUE) {
            return "bad closure pseudo-op";
          }
        }
        // Steps over the pseudo-instructions so they are not validated as real ones.
        pc += child.numUpvalues;
      }
      if (op == OP_JMP || op == OP_FORLOOP || op == OP_FORPREP) {
        // Worked case: a JMP at pc 10 with sBx -2 targets pc 9. A target equal to code.length is
        // accepted because body binds a label there that returns zero results.
        int target = pc + 1 + sBx(code[pc]);
        if (target < 0 || target > code.length) return "jump out of range";
      }
    }
    // A producer as the last instruction has no consumer after it.
    if (prevProducer) return "open producer at end";
    return null;
  }

  // local variable slots of the generated body
  static final int THIS = 0, T = 1, CL = 2, OUT = 3, NARGS = 4, A0 = 5, ARGV = 9,
      UP = 10, KS = 11, R = 12, PC = 13, VA = 14, OV = 15, ON = 16, F = 17, CC = 18,
      N = 19, TMP = 20, ARR = 21, EX = 22, D0 = 23, D1 = 25, D2 = 27, FR = 29;
  /**
   * Slots 0 to 9 are the EXEC parameters. D0, D1 and D2 hold doubles and take two slots each
   * (23-24, 25-26, 27-28), so FR is 29. Registers start at 30, and upvalue boxes follow them at
   * REG0 + ns + box index.
   */
  static final int REG0 = 30; // register r lives in local slot REG0 + r

  /**
   * Indexed by op - OP_ADD; for example OP_MUL (14) gives "mul", the name of the RT helper that is
   * called.
   */
  static final String[] AR = {"add", "sub", "mul", "div", "mod", "pow"};

  // Lua 5.1 opcodes
  static final int OP_MOVE = 0, OP_LOADK = 1, OP_LOADBOOL = 2, OP_LOADNIL = 3,
      OP_GETUPVALUE = 4, OP_GETGLOBAL = 5, OP_GETTABLE = 6, OP_SETGLOBAL = 7,
      OP_SETUPVALUE = 8, OP_SETTABLE = 9, OP_NEWTABLE = 10, OP_SELF = 11, OP_ADD = 12,
      OP_SUB = 13, OP_MUL = 14, OP_DIV = 15, OP_MOD = 16, OP_POW = 17, OP_UNM = 18,
      OP_NOT = 19, OP_LEN = 20, OP_CONCAT = 21, OP_JMP = 22, OP_EQ = 23, OP_LT = 24,
      OP_LE = 25, OP_TEST = 26, OP_TESTSET = 27, OP_CALL = 28, OP_TAILCALL = 29,
      OP_RETURN = 30, OP_FORLOOP = 31, OP_FORPREP = 32, OP_TFORLOOP = 33,
      OP_SETLIST = 34, OP_CLOSE = 35, OP_CLOSURE = 36, OP_VARARG = 37;

  final Prototype p;
  final int[] code;
  /**
   * One more than the larger of maxStacksize and numParams; register locals occupy REG0 to REG0 +
   * ns - 1, and box locals start right after them.
   */
  final int ns; // virtual stack size
  // Why the generated class must not be used, or null.
  String refusal;
  /**
   * Set by body so that mut can emit the RT.mutHit call into the method being built; while it is
   * null, a firing site emits no call.
   */
  CodeBuilder cur; // current method body being emitted (for mutation instrumentation)
  // per register, its index among the upvalue boxes (else -1)
  final int[] boxSlot;

  /**
   * Only a matching kind with a passing filter is counted. The count before the increment is
   * compared with mutSite, so mutSite 0 fires at the first eligible emission and at no later one.
   * Because the counters are static, numbering continues across every Gen instance that emits
   * while they are unchanged.
   */
  boolean mut(int kind, int pc) {
    if (mutKind != kind) return false;
    if (mutFilter != null && !mutFilter.test(p)) return false;
    if (mutCount++ != mutSite) return false;
    mutApplied = "kind " + kind + " " + p.filename + ":" + p.name + ":"
        + (p.lines.length > pc ? p.lines[pc] : -1) + " pc " + pc;
    if (cur != null) cur.invokestatic(CD_RT, "mutHit", MethodTypeDesc.of(CD_void));
    return true;
  }

  /**
   * leaders holds the pcs that start a block and is used only to decide where setPc is emitted.
   * skip holds the data and pseudo-instruction words for which body emits nothing.
   */
  final java.util.BitSet leaders = new java.util.BitSet(), skip = new java.util.BitSet();
  // for an open consumer at pc, the register where the open values start (else -1)
  final int[] openBase;
  boolean hasCalls; // call sites present
  /**
   * Number of distinct captured registers, which is also the number of box locals after the
   * registers.
   */
  final int nBoxes;

  /**
   * Instruction layout: opcode in bits 0-5, A in 6-13, C in 14-22 and B in 23-31. Bx is B and C
   * read together as an unsigned 18-bit value.
   */
  static int op(int i) { return i & 0x3F; }
  static int A(int i) { return (i >>> 6) & 0xFF; }
  static int C(int i) { return (i >>> 14) & 0x1FF; }
  static int B(int i) { return (i >>> 23) & 0x1FF; }
  static int Bx(int i) { return i >>> 14; }
  /**
   * sBx is Bx minus the bias 131071; a raw Bx of 131069 gives -2.
   */
  static int sBx(int i) { return (i >>> 14) - 131071; }

  Gen(Prototype p) {
    this.p = p;
    code = p.code;
    ns = Math.max(p.maxStacksize, p.numParams) + 1;
    // One entry per register plus one; -1 means the register is never captured, so load and store
    // skip the box logic for it.
    boxSlot = new int[ns + 1];
    java.util.Arrays.fill(boxSlot, -1);
    openBase = new int[code.length];
    java.util.Arrays.fill(openBase, -1);
    int nb = 0;
    // pc 0 always starts a block, so body records the pc before the first instruction.
    leaders.set(0);
    for (int pc = 0; pc < code.length; pc++) {
      int i = code[pc];
      int op = op(i);
      switch (op) {
        case OP_JMP, OP_FORLOOP, OP_FORPREP -> {
          // Both the jump target and the fall-through start new blocks.
          leaders.set(pc + 1 + sBx(i));
          leaders.set(pc + 1);
        }
        case OP_EQ, OP_LT, OP_LE, OP_TEST, OP_TESTSET, OP_TFORLOOP -> {
          // These either fall through to pc+1 (usually a jump) or skip it and land on pc+2.
          leaders.set(pc + 1);
          leaders.set(pc + 2);
        }
        case OP_LOADBOOL -> {
          // LOADBOOL with C != 0 jumps over the next instruction, so pc+2 becomes a target.
          if (C(i) != 0) leaders.set(pc + 2);
          leaders.set(pc + 1);
        }
        case OP_CALL, OP_TAILCALL -> hasCalls = true;
        case OP_SETLIST -> {
          if (C(i) == 0) {
            // Same data word that check steps over; body binds its label but emits nothing for it.
            skip.set(pc + 1);
            pc++;
          }
        }
        case OP_CLOSURE -> {
          Prototype child = p.prototypes[Bx(i)];
          for (int k = 0; k < child.numUpvalues; k++) {
            int pseudo = code[pc + 1 + k];
            skip.set(pc + 1 + k);
            // Each register captured by a MOVE pseudo-op gets a box index on first sight only.
            // Example: closures capturing r0 twice and r3 once give r0 index 0, r3 index 1, and
            // nBoxes 2.
            if (op(pseudo) == OP_MOVE && boxSlot[B(pseudo)] < 0) {
              boxSlot[B(pseudo)] = nb++;
            }
          }
          // Continues after the pseudo-instructions, which were just marked in skip.
          pc += child.numUpvalues;
        }
      }
      // An open producer hands its base register to the consumer that follows.
      boolean isProducer = (op == OP_CALL && C(i) == 0) || (op == OP_VARARG && B(i) == 0) || op == OP_TAILCALL;
      // Stores the producer's A in the next slot, which is where the consumer finds its open base.
      // A producer in the last instruction has no following pc to mark; check already rejects that
      // case.
      if (isProducer && pc + 1 < code.length) {
        openBase[pc + 1] = A(i);
      }
    }
    hasCalls = true;
    nBoxes = nb;
  }

  /**
   * Example: register 3 lives in local slot 33.
   */
  int reg(int r) { return REG0 + r; }
  /**
   * Meaningful only for captured registers; with ns 10 and box index 1, the box sits in slot 41.
   */
  int box(int r) { return REG0 + ns + boxSlot[r]; }
  /**
   * Indexes past boxSlot's length count as not captured instead of throwing.
   */
  boolean captured(int r) { return r < boxSlot.length && boxSlot[r] >= 0; }

  // load/store slot r to top-of-stack respecting Up boxing
  void load(CodeBuilder b, int r) {
    // An uncaptured register lives only in its plain local.
    if (!captured(r)) {
      b.aload(reg(r));
      return;
    }
    Label loc = b.newLabel(), join = b.newLabel();
    // A captured register's box stays null until a closure captures it (and again after CLOSE).
    // Until then the value is in the plain local; once boxed, the box holds the value that
    // closures share.
    b.aload(box(r)).ifnull(loc);
    b.aload(box(r)).invokevirtual(CD_Up, "getValue", MethodTypeDesc.of(CD_Object)).goto_(join);
    b.labelBinding(loc);
    b.aload(reg(r));
    b.labelBinding(join);
  }

  void store(CodeBuilder b, int r) { // value already on stack
    // Always writes the plain local first, then mirrors the value into the box when one exists, so
    // closures sharing the box see the write.
    b.astore(reg(r));
    if (!captured(r)) return;
    Label done = b.newLabel();
    b.aload(box(r)).ifnull(done);
    b.aload(box(r)).aload(reg(r)).invokevirtual(CD_Up, "setValue", MethodTypeDesc.of(CD_void, CD_Object));
    b.labelBinding(done);
  }

  void rk(CodeBuilder b, int rk) {
    // Values of 256 and up select constant rk - 256, so 258 reads constant 2; smaller values are
    // registers.
    if (rk >= 256) {
      // Nil constants push null directly instead of reading the constant array.
      if (p.constants[rk - 256] == null) b.aconst_null();
      else b.aload(KS).loadConstant(rk - 256).aaload();
    } else load(b, rk);
  }

  void setPc(CodeBuilder b, int pc) {
    // The local PC keeps this index for the exception handler, while the current call frame's pc
    // field receives pc + 1.
    b.loadConstant(pc).istore(PC);
    b.aload(FR).loadConstant(pc + 1).putfield(CD_Frame, "pc", CD_int);
  }

  // ---- class skeleton -------------------------------------------------------

  byte[] generate() {
    // Stack map generation needs the class hierarchy. The default resolver is tried first, with
    // fallback to loading classes through Gen's class loader, so the Kahlua and kjit types used
    // here can be resolved.
    byte[] bytes = ClassFile.of(
        ClassFile.ClassHierarchyResolverOption.of(ClassHierarchyResolver.defaultResolver()
            .orElse(ClassHierarchyResolver.ofClassLoading(Gen.class.getClassLoader()))))
        .build(ClassDesc.of("kjit.G"), cb -> {
          cb.withFlags(ClassFile.ACC_PUBLIC | ClassFile.ACC_FINAL | ClassFile.ACC_SYNTHETIC);
          // The constructor and exec come from Compiled; only the constructor and body are defined
          // here.
          cb.withSuperclass(CD_Compiled);
          // The constructor just delegates to the base constructor
          cb.withMethodBody("<init>", MethodTypeDesc.of(CD_void, CD_Proto), ClassFile.ACC_PUBLIC, b ->
              b.aload(0).aload(1).invokespecial(CD_Compiled, "<init>", MethodTypeDesc.of(CD_void, CD_Proto)).return_());
          // body emits the code, with the EXEC signature as a protected final override.
          cb.withMethodBody("body", EXEC, ClassFile.ACC_PROTECTED | ClassFile.ACC_FINAL, this::body);
        });
    // Refuse bodies larger than MAX_CODE bytes.
    for (var m : ClassFile.of().parse(bytes).methods()) {
      // The finished bytes are parsed again to read the body's code length. If it exceeds MAX_CODE
      // (system property kjit.maxCode, default 7900), refusal is set, but the bytes are still
      // returned, so callers must check refusal.
      if (m.methodName().stringValue().equals("body")) {
        int codeLen = m.findAttribute(Attributes.code())
            .map(a -> a.codeLength()).orElse(0);
        if (codeLen > MAX_CODE) {
          refusal = "generated method too large (" + codeLen + " bytes > " + MAX_CODE + ")";
        }
      }
    }
    return bytes;
  }

  void body(CodeBuilder b) {
    this.cur = b;
    // One label per instruction plus one past the end, so a jump to code.length lands on the final
    // return of zero results.
    Label[] L = new Label[code.length + 1];
    for (int i = 0; i <= code.length; i++) L[i] = b.newLabel();
    Label start = b.newLabel(), end = b.newLabel(), handler = b.newLabel(),
        reexec = b.newLabel();
    // PC must hold a value before anything in the handler's range can throw, because the handler
    // reads it.
    b.iconst_0().istore(PC);
    // frame of the current call
    b.aload(T).getfield(CD_T, "currentCoroutine", CD_Co)
        .invokevirtual(CD_Co, "currentCallFrame", MethodTypeDesc.of(CD_Frame))
        .astore(FR);
    // The running closure's upvalue array, read by GETUPVALUE, SETUPVALUE and the GETUPVALUE
    // pseudo-op in CLOSURE.
    b.aload(CL).getfield(CD_Cl, "upvalues", CD_UA).astore(UP);
    // Caches the field K of this object; LOADK, GETGLOBAL, SETGLOBAL and rk index it by constant
    // number.
    b.aload(THIS).getfield(CD_Compiled, "K", CD_OA).astore(KS);
    // A fresh Res for each body invocation, passed as the result holder to every call and TFORLOOP
    // in this body.
    b.new_(CD_Res).dup().invokespecial(CD_Res, "<init>", MethodTypeDesc.of(CD_void)).astore(R);
    // Every scratch local gets a value at entry so each has a single type at every branch target
    // and in the handler, as the verifier requires.
    b.aconst_null().astore(OV).iconst_0().istore(ON);
    b.aconst_null().astore(F).aconst_null().astore(CC).iconst_0().istore(N).aconst_null().astore(TMP).aconst_null().astore(ARR);
    b.dconst_0().dstore(D0).dconst_0().dstore(D1).dconst_0().dstore(D2);

    // A null box means the register has not been captured yet.
    for (int r = 0; r < nBoxes; r++)
      b.aconst_null().astore(REG0 + ns + r);

    // array path: wrap A0..A3 into $ARGV if absent; fixed path: unpack a given $ARGV into A0..
    boolean useArgv = p.numParams > 4 || p.isVararg;
    // A0..A3 hold at most four values, so more than four parameters, or any vararg use, goes
    // through an argument array.
    if (useArgv) {
      Label haveArgv = b.newLabel();
      b.aload(ARGV).ifnonnull(haveArgv);
      // When no array was passed, A0..A3 are wrapped into a new four-element array; NARGS still
      // says how many of them are real.
      b.iconst_4().anewarray(CD_Object).astore(ARGV);
      for (int i = 0; i < 4; i++)
        b.aload(ARGV).loadConstant(i).aload(A0 + i).aastore();
      b.labelBinding(haveArgv);
    } else if (p.numParams > 0) {
      Label noArgv = b.newLabel();
      // Here numParams is between 1 and 4. If an array was passed, each parameter is unpacked from
      // it with RT.arg(i, NARGS, ARGV) into A0 + i.
      b.aload(ARGV).ifnull(noArgv);
      for (int i = 0; i < p.numParams; i++)
        b.loadConstant(i).iload(NARGS).aload(ARGV).invokestatic(CD_RT, "arg",
            MethodTypeDesc.of(CD_Object, CD_int, CD_int, CD_OA)).astore(A0 + i);
      b.labelBinding(noArgv);
    }
    for (int r = 0; r < ns; r++) {
      // Params come from the arguments, other registers start as null.
      if (r < p.numParams) {
        if (useArgv) {
          // On the array path each parameter register is read through RT.arg with its index, the
          // count and the array.
          b.loadConstant(r).iload(NARGS).aload(ARGV).invokestatic(CD_RT, "arg",
              MethodTypeDesc.of(CD_Object, CD_int, CD_int, CD_OA));
        } else {
          // Fixed: if fewer args than params, use null.
          Label hasArg = b.newLabel(), done = b.newLabel();
          // Jumps to the label that pushes null when NARGS <= r. For example, a 3-parameter
          // function called with 2 arguments gets null in r2.
          b.iload(NARGS).loadConstant(r).if_icmple(hasArg).aload(A0 + r).goto_(done);
          b.labelBinding(hasArg);
          b.aconst_null();
          b.labelBinding(done);
        }
        b.astore(reg(r));
      } else {
        // Registers above the parameters start as null.
        b.aconst_null().astore(reg(r));
      }
    }
    if (p.isVararg) {
      // RT.varargs receives numParams, NARGS, four null inline slots and ARGV, which is always
      // non-null on this path after the wrap above. The result is kept in VA; non-vararg functions
      // leave VA null.
      b.loadConstant(p.numParams).iload(NARGS).aconst_null().aconst_null().aconst_null().aconst_null()
          .aload(ARGV).invokestatic(CD_RT, "varargs",
              MethodTypeDesc.of(CD_OA, CD_int, CD_int, CD_Object, CD_Object, CD_Object, CD_Object, CD_OA))
          .astore(VA);
    } else b.aconst_null().astore(VA);

    // If the thread's reset flag is already set on entry, control jumps straight to reexec before
    // any instruction runs.
    b.aload(T).getfield(CD_T, "reset", CD_boolean).ifne(reexec);
    // start opens the range covered by the exception handler.
    b.labelBinding(start);
    // one block per instruction
    int prev = Integer.MIN_VALUE;
    for (int pc = 0; pc < code.length; pc++) {
      // Labels are bound even for skipped words so that every jump target resolves; skipped words
      // then fall through with no code.
      b.labelBinding(L[pc]);
      if (skip.get(pc)) continue;
      int i = code[pc];
      int op = op(i), a = A(i), bb = B(i), cc = C(i);
      // Without line info the line is -1, which still works for the transition test below.
      int line = p.lines != null && pc < p.lines.length ? p.lines[pc] : -1;
      // setPc elision: only emit setPc on leaders, line transitions, or tail calls.
      if (leaders.get(pc) || line != prev || op == OP_TAILCALL) {
        // Blocks can be entered from elsewhere, so leaders always refresh the pc. prev starts at
        // MIN_VALUE, so the first instruction always records it.
        setPc(b, pc);
        prev = line;
      }
      switch (op) {
        case OP_MOVE -> {
          // Mutation 5 emits nothing for the MOVE, leaving the destination unchanged.
          if (!mut(5, pc)) {
            load(b, bb);
            store(b, a);
          }
        }
        case OP_LOADK -> {
          // mutation: load the next constant in the pool
          int ci = Bx(i);
          if (mut(3, pc) && ci + 1 < p.constants.length) ci = ci + 1;
          b.aload(KS).loadConstant(ci).aaload();
          store(b, a);
        }
        case OP_LOADBOOL -> {
          // LOADBOOL stores the shared Boolean.TRUE or Boolean.FALSE object.
          b.getstatic(CD_Bool, bb != 0 ? "TRUE" : "FALSE", CD_Bool);
          store(b, a);
          // With C != 0 the next instruction is skipped.
          if (cc != 0) b.goto_(L[pc + 2]);
        }
        case OP_LOADNIL -> {
          // Clears the inclusive range A..B; A=2 and B=4 clear three registers.
          for (int r = a; r <= bb; r++) {
            b.aconst_null();
            store(b, r);
          }
        }
        case OP_GETUPVALUE -> {
          // Reads through the UpValue object that the closure holds at index B.
          b.aload(UP).loadConstant(bb).aaload().invokevirtual(CD_Up, "getValue", MethodTypeDesc.of(CD_Object));
          store(b, a);
        }
        case OP_GETGLOBAL -> {
          // A global read is thread.tableget on the closure's env, using constant Bx as the key.
          b.aload(T).aload(CL).getfield(CD_Cl, "env", CD_Tab)
              .aload(KS).loadConstant(Bx(i)).aaload()
              .invokevirtual(CD_T, "tableget", MethodTypeDesc.of(CD_Object, CD_Object, CD_Object));
          store(b, a);
        }
        case OP_GETTABLE -> {
          // Computes R[A] = tableget(R[B], RK(C)).
          b.aload(T);
          load(b, bb);
          rk(b, cc);
          b.invokevirtual(CD_T, "tableget", MethodTypeDesc.of(CD_Object, CD_Object, CD_Object));
          store(b, a);
        }
        case OP_SETGLOBAL -> {
          // SETGLOBAL calls tableSet(env, constant Bx, R[A]).
          b.aload(T).aload(CL).getfield(CD_Cl, "env", CD_Tab)
              .aload(KS).loadConstant(Bx(i)).aaload();
          load(b, a);
          b.invokevirtual(CD_T, "tableSet", MethodTypeDesc.of(CD_void, CD_Object, CD_Object, CD_Object));
        }
        case OP_SETUPVALUE -> {
          b.aload(UP).loadConstant(bb).aaload();
          load(b, a);
          b.invokevirtual(CD_Up, "setValue", MethodTypeDesc.of(CD_void, CD_Object));
        }
        case OP_SETTABLE -> {
          // Calls tableSet(R[A], RK(B), RK(C)).
          b.aload(T);
          load(b, a);
          rk(b, bb);
          rk(b, cc);
          b.invokevirtual(CD_T, "tableSet", MethodTypeDesc.of(CD_void, CD_Object, CD_Object, CD_Object));
        }
        case OP_NEWTABLE -> {
          // The table comes from the platform's newTable; the size hints in B and C are not used.
          b.aload(T).invokevirtual(CD_T, "getPlatform", MethodTypeDesc.of(CD_Plat))
              .invokeinterface(CD_Plat, "newTable", MethodTypeDesc.of(CD_Tab));
          store(b, a);
        }
        case OP_SELF -> {
          load(b, bb);
          // The object is saved in TMP before A+1 is written, so when A+1 equals B the method
          // lookup still uses the original object.
          b.astore(TMP);
          b.aload(TMP);
          store(b, a + 1);
          b.aload(T).aload(TMP);
          rk(b, cc);
          b.invokevirtual(CD_T, "tableget", MethodTypeDesc.of(CD_Object, CD_Object, CD_Object));
          store(b, a);
        }
        case OP_ADD, OP_SUB, OP_MUL, OP_DIV, OP_MOD, OP_POW -> {
          // Each arithmetic helper gets thread, this, closure and pc before its two operands.
          b.aload(T).aload(THIS).aload(CL).loadConstant(pc);
          rk(b, bb);
          rk(b, cc);
          // mut(4) is consulted only for ADD sites, so only those are counted for kind 4.
          b.invokestatic(CD_RT, op == OP_ADD && mut(4, pc) ? "sub" : AR[op - OP_ADD], ARITH);
          store(b, a);
        }
        case OP_UNM -> {
          b.aload(T).aload(THIS).aload(CL).loadConstant(pc);
          load(b, bb);
          b.invokestatic(CD_RT, "unm", UNARY);
          store(b, a);
        }
        case OP_NOT -> {
          load(b, bb);
          // Unlike the other unary helpers, not receives only the value.
          b.invokestatic(CD_RT, "not", MethodTypeDesc.of(CD_Object, CD_Object));
          store(b, a);
        }
        case OP_LEN -> {
          b.aload(T).aload(THIS).aload(CL).loadConstant(pc);
          load(b, bb);
          b.invokestatic(CD_RT, "len", UNARY);
          store(b, a);
        }
        case OP_CONCAT -> {
          b.aload(T).aload(THIS).aload(CL).loadConstant(pc);
          // Two operands use concat2; longer ranges go through an array, so B=3 and C=6 build four
          // elements.
          if (cc - bb == 1) {
            load(b, bb);
            load(b, cc);
            b.invokestatic(CD_RT, "concat2", ARITH);
          } else {
            b.loadConstant(cc - bb + 1).anewarray(CD_Object);
            for (int r = bb; r <= cc; r++) {
              b.dup().loadConstant(r - bb);
              load(b, r);
              b.aastore();
            }
            b.invokestatic(CD_RT, "concat",
                MethodTypeDesc.of(CD_Object, CD_T, CD_Compiled, CD_Cl, CD_int, CD_OA));
          }
          store(b, a);
        }
        case OP_JMP -> {
          int t = pc + 1 + sBx(i);
          // Only backward jumps test the reset flag, so a running loop notices a requested reset.
          if (t <= pc) b.aload(T).getfield(CD_T, "reset", CD_boolean).ifne(reexec);
          b.goto_(L[t]);
        }
        case OP_EQ, OP_LT, OP_LE -> {
          // Fast path for OP_EQ with KNULL constant: direct null-check
          boolean fastNull = (op == OP_EQ &&
              ((bb >= 256 && p.constants[bb - 256] == null) ||
               (cc >= 256 && p.constants[cc - 256] == null)));
          // Consistent with rk, which pushes null for a nil constant; when both sides are nil
          // constants, the C side (null) is loaded and compared.
          if (fastNull) {
            // Fast-path: compare with null directly, avoid rk + RT.eq
            if (bb >= 256 && p.constants[bb - 256] == null) {
              rk(b, cc);  // Load the non-null side
            } else {
              rk(b, bb);  // Load the non-null side
            }
            // If_true (a!=0): branch if NOT EQ(x, null) i.e., x is non-null
            // If_false (a==0): branch if EQ(x, null) i.e., x is null
            if (a != 0) {
              b.ifnonnull(L[pc + 2]);
            } else {
              b.ifnull(L[pc + 2]);
            }
          } else {
            // General path: rk calls + RT.eq/lt/le
            b.aload(T).aload(THIS).aload(CL).loadConstant(pc);
            rk(b, bb);
            rk(b, cc);
            b.invokestatic(CD_RT, op == OP_EQ ? "eq" : op == OP_LT ? "lt" : "le", CMP);
            // Lua skips the next instruction when the result differs from A, so with A != 0 a
            // false result (ifeq) jumps to pc+2. A firing mutation 1 flips the condition through
            // the != with mut.
            if ((a != 0) != mut(1, pc)) b.ifeq(L[pc + 2]);
            else b.ifne(L[pc + 2]);
          }
        }
        case OP_TEST -> {
          load(b, a);
          b.invokestatic(CD_RT, "truth", MethodTypeDesc.of(CD_boolean, CD_Object));
          // TEST skips the next instruction when the operand's truth differs from C.
          if (cc != 0) b.ifeq(L[pc + 2]);
          else b.ifne(L[pc + 2]);
        }
        case OP_TESTSET -> {
          Label set = b.newLabel();
          load(b, bb);
          b.invokestatic(CD_RT, "truth", MethodTypeDesc.of(CD_boolean, CD_Object));
          // The set label only jumps to pc+2, so it is taken when truth differs from C. Otherwise
          // R[B] is copied to R[A] and control continues at pc+1.
          if (cc != 0) b.ifeq(set);
          else b.ifne(set);
          load(b, bb);
          store(b, a);
          b.goto_(L[pc + 1]);
          b.labelBinding(set);
          b.goto_(L[pc + 2]);
        }
        case OP_CALL, OP_TAILCALL -> emitCall(b, pc, op, a, bb, cc);
        case OP_RETURN -> emitReturn(b, pc, a, bb);
        case OP_FORLOOP -> {
          Label exit = b.newLabel(), neg = b.newLabel(), join = b.newLabel();
          // The index, limit and step are validated before they are converted to doubles.
          forGuard(b, pc, a);
          load(b, a);
          b.invokestatic(CD_KU, "fromDouble", MethodTypeDesc.of(CD_double, CD_Object)).dstore(D0);
          load(b, a + 1);
          b.invokestatic(CD_KU, "fromDouble", MethodTypeDesc.of(CD_double, CD_Object)).dstore(D1);
          load(b, a + 2);
          b.invokestatic(CD_KU, "fromDouble", MethodTypeDesc.of(CD_double, CD_Object)).dstore(D2);
          // The index advances by the step and is written back into A before the limit test.
          b.dload(D0).dload(D2).dadd().dstore(D0);
          // Kahlua stores index on stack as Double and increments it.
          b.dload(D0).invokestatic(CD_KU, "toDouble", MethodTypeDesc.of(CD_Double, CD_double));
          store(b, a);
          // A positive step continues while index <= limit; a zero or negative step continues
          // while index >= limit. Using dcmpg for the first test and dcmpl for the second makes a
          // NaN compare as exit. Example: start 1, limit 4, step 2 runs with 1 and 3, then exits
          // at 5.
          b.dload(D2).dconst_0().dcmpl().ifle(neg);
          b.dload(D0).dload(D1).dcmpg().ifgt(exit).goto_(join);
          b.labelBinding(neg);
          b.dload(D0).dload(D1).dcmpl().iflt(exit);
          b.labelBinding(join);
          load(b, a);
          // A+3 is the loop variable the body sees; it gets a copy of the updated index.
          store(b, a + 3);
          // The back edge tests the reset flag, like backward JMPs.
          b.aload(T).getfield(CD_T, "reset", CD_boolean).ifne(reexec);
          b.goto_(L[pc + 1 + sBx(i)]);
          b.labelBinding(exit);
        }
        case OP_FORPREP -> {
          // Stores index = start - step so the first FORLOOP adds the step back; start 1 and step
          // 2 store -1.
          forGuard(b, pc, a);
          load(b, a);
          b.invokestatic(CD_KU, "fromDouble", MethodTypeDesc.of(CD_double, CD_Object));
          load(b, a + 2);
          b.invokestatic(CD_KU, "fromDouble", MethodTypeDesc.of(CD_double, CD_Object));
          b.dsub().invokestatic(CD_KU, "toDouble", MethodTypeDesc.of(CD_Double, CD_double));
          store(b, a);
          b.goto_(L[pc + 1 + sBx(i)]);
        }
        case OP_TFORLOOP -> {
          // RT.tfor returns the result count in N, and results are read from R with RT.res; a
          // count of C writes A+3 to A+2+C.
          b.aload(T).aload(R);
          load(b, a);
          load(b, a + 1);
          load(b, a + 2);
          b.invokestatic(CD_RT, "tfor",
              MethodTypeDesc.of(CD_int, CD_T, CD_Res, CD_Object, CD_Object, CD_Object)).istore(N);
          for (int k = 0; k < cc; k++) {
            b.aload(R).iload(N).loadConstant(k).invokestatic(CD_RT, "res",
                MethodTypeDesc.of(CD_Object, CD_Res, CD_int, CD_int));
            store(b, a + 3 + k);
          }
          // A null first result ends the loop by skipping the next instruction (the jump back).
          // Otherwise it becomes the new control value in A+2 and execution falls through.
          load(b, a + 3);
          b.ifnull(L[pc + 2]);
          load(b, a + 3);
          store(b, a + 2);
          b.aload(T).getfield(CD_T, "reset", CD_boolean).ifne(reexec);
        }
        case OP_SETLIST -> {
          // The batch number comes from C, or from the data word when C is 0. The offset is (batch
          // - 1) * 50, so C=3 gives 100.
          int k = (cc == 0 ? code[pc + 1] : cc) - 1;
          k *= 50;
          load(b, a); // table
          if (bb == 0) {
            // The fixed registers run from A+1 up to the producer's base and are joined with the
            // open OV/ON values; A=0 with base 4 copies three registers.
            int n = openBase[pc] - (a + 1);
            b.loadConstant(n).anewarray(CD_Object);
            for (int r = 0; r < n; r++) {
              b.dup().loadConstant(r);
              load(b, a + 1 + r);
              b.aastore();
            }
            b.aload(OV).iload(ON).invokestatic(CD_RT, "join",
                MethodTypeDesc.of(CD_OA, CD_OA, CD_OA, CD_int)).astore(ARR);
            // Pushes the offset, the joined array and its length as the last three setlist
            // arguments.
            b.loadConstant(k).aload(ARR).aload(ARR).arraylength();
          } else {
            // Fixed case: B values from A+1 onward, with B passed as the count.
            b.loadConstant(k).loadConstant(bb).anewarray(CD_Object);
            for (int r = 0; r < bb; r++) {
              b.dup().loadConstant(r);
              load(b, a + 1 + r);
              b.aastore();
            }
            b.loadConstant(bb);
          }
          b.invokestatic(CD_RT, "setlist",
              MethodTypeDesc.of(CD_void, CD_Object, CD_int, CD_OA, CD_int));
        }
        case OP_CLOSE -> {
          // For each captured register from A upward with a live box, the value is copied back
          // into the plain local and the box is nulled. A later closure then gets a fresh box,
          // while earlier closures keep the old one.
          for (int r = a; r < ns; r++) {
            if (captured(r)) {
              Label skipCap = b.newLabel();
              b.aload(box(r)).ifnull(skipCap);
              b.aload(box(r)).invokevirtual(CD_Up, "getValue", MethodTypeDesc.of(CD_Object)).astore(reg(r));
              b.aconst_null().astore(box(r));
              b.labelBinding(skipCap);
            }
          }
        }
        case OP_CLOSURE -> {
          // Child prototype whose pseudo-instructions follow this word.
          Prototype child = p.prototypes[Bx(i)];
          // new Closure(innerProto, env)
          b.new_(CD_Cl).dup()
              .aload(THIS).getfield(CD_Compiled, "proto", CD_Proto)
              .getfield(CD_Proto, "prototypes", CD_Proto.arrayType())
              .loadConstant(Bx(i)).aaload()
              .aload(CL).getfield(CD_Cl, "env", CD_Tab)
              .invokespecial(CD_Cl, "<init>", MethodTypeDesc.of(CD_void, CD_Proto, CD_Tab))
              .astore(TMP);
          for (int k = 0; k < child.numUpvalues; k++) {
            int pseudo = code[pc + 1 + k];
            int src = B(pseudo);
            // On first capture, a MOVE pseudo-op creates the box from the local's current value;
            // after that the box is reused, so every closure capturing that register before a
            // CLOSE shares one box.
            if (op(pseudo) == OP_MOVE) {
              // capture current slot as shared box
              Label haveBox = b.newLabel();
              b.aload(box(src)).ifnonnull(haveBox);
              b.aload(reg(src)).invokestatic(CD_RT, "box", MethodTypeDesc.of(CD_Up, CD_Object)).astore(box(src));
              b.labelBinding(haveBox);
              b.aload(TMP).getfield(CD_Cl, "upvalues", CD_UA).loadConstant(k).aload(box(src)).aastore();
            } else {
              // GETUPVAL
              b.aload(TMP).getfield(CD_Cl, "upvalues", CD_UA).loadConstant(k).aload(UP).loadConstant(src).aaload().aastore();
            }
          }
          // The new closure is stored only after all upvalue slots are filled.
          b.aload(TMP);
          store(b, a);
        }
        case OP_VARARG -> {
          if (bb == 0) {
            // Open vararg: OV is the whole vararg array and ON its length, ready for the consumer
            // that follows.
            b.aload(VA).astore(OV).aload(VA).arraylength().istore(ON);
          } else {
            // Copies B-1 values and uses null past the end; with B=3 and a vararg array of length
            // 1, R[A] gets element 0 and R[A+1] gets null.
            for (int k = 0; k < bb - 1; k++) {
              Label pastEnd = b.newLabel(), join = b.newLabel();
              b.aload(VA).arraylength().loadConstant(k).if_icmple(pastEnd);
              b.aload(VA).loadConstant(k).aaload().goto_(join);
              b.labelBinding(pastEnd);
              b.aconst_null();
              b.labelBinding(join);
              store(b, a + k);
            }
          }
        }
        // Any opcode without a case records a refusal instead of failing the build.
        default -> refusal = "opcode " + op;
      }
    }
    // Falling off the last instruction, or jumping to code.length, returns zero results.
    b.labelBinding(L[code.length]);
    b.iconst_0().ireturn();

    // reset requested: throw RT.reset(); the handler records the pc and rethrows
    b.labelBinding(reexec);
    // reexec is bound before end, so this throw falls inside the handler's range and is recorded
    // like any other exception.
    b.invokestatic(CD_RT, "reset", MethodTypeDesc.of(ClassDesc.of("java.lang.RuntimeException"))).athrow();
    b.labelBinding(end);
    b.labelBinding(handler);
    // Stores the throwable and PC in RT's static fields, then rethrows it unchanged.
    b.astore(EX).aload(EX).putstatic(CD_RT, "errEx", CD_Throwable);
    b.iload(PC).putstatic(CD_RT, "errPc", CD_int);
    b.aload(EX).athrow();
    // Covers start to end, including the reexec throw but not the prologue before start.
    b.exceptionCatch(start, end, handler, CD_Throwable);
  }

  /**
   * RT.forOk tests the three loop slots; only when it returns false is RT.forSlow called, with pc
   * and the same three values.
   */
  void forGuard(CodeBuilder b, int pc, int a) {
    Label ok = b.newLabel();
    load(b, a);
    load(b, a + 1);
    load(b, a + 2);
    b.invokestatic(CD_RT, "forOk", MethodTypeDesc.of(CD_boolean, CD_Object, CD_Object, CD_Object)).ifne(ok);
    // slow path reports the error
    b.aload(T).aload(THIS).aload(CL).loadConstant(pc);
    load(b, a);
    load(b, a + 1);
    load(b, a + 2);
    b.invokestatic(CD_RT, "forSlow",
        MethodTypeDesc.of(CD_void, CD_T, CD_Compiled, CD_Cl, CD_int, CD_Object, CD_Object, CD_Object));
    b.labelBinding(ok);
  }

  void emitCall(CodeBuilder b, int pc, int op, int a, int bb, int cc) {
    boolean openArgs = bb == 0;
    // An nargs of -1 marks open arguments, which always take the array path.
    int nargs = openArgs ? -1 : bb - 1;
    boolean tail = op == OP_TAILCALL;
    load(b, a);
    // F holds the callee for the whole sequence, including the tail pop check.
    b.astore(F);
    if (tail) {
      // pop the frame unless calling a Java function
      Label popSkip = b.newLabel();
      b.aload(F).instanceOf(CD_JF).ifne(popSkip);
      // After tailPop the handler records -1, because the pc no longer belongs to this frame.
      b.iconst_m1().istore(PC); // pc unknown after the pop
      b.aload(T).aload(FR).aload(F).invokestatic(CD_RT, "tailPop",
          MethodTypeDesc.of(CD_void, CD_T, CD_Frame, CD_Object));
      b.labelBinding(popSkip);
    }
    // Open arguments, or more than four, are passed as an array; zero to four fixed arguments go
    // in the inline slots.
    boolean useArray = openArgs || nargs > 4;
    Label callJava = b.newLabel(), joinCall = b.newLabel();
    if (useArray) {
      // Build args array
      if (openArgs) {
        // Fixed registers run from A+1 up to the open base, then RT.join appends OV/ON; CALL at
        // A=2 after a producer at base 5 copies r3 and r4.
        int n = openBase[pc] - (a + 1);
        b.loadConstant(n).anewarray(CD_Object);
        for (int r = 0; r < n; r++) {
          b.dup().loadConstant(r);
          load(b, a + 1 + r);
          b.aastore();
        }
        b.aload(OV).iload(ON).invokestatic(CD_RT, "join",
            MethodTypeDesc.of(CD_OA, CD_OA, CD_OA, CD_int));
      } else {
        b.loadConstant(nargs).anewarray(CD_Object);
        for (int r = 0; r < nargs; r++) {
          b.dup().loadConstant(r);
          load(b, a + 1 + r);
          b.aastore();
        }
      }
      b.astore(ARR);
      // KJit.of returns a Compiled for the callee, or null. When it is non-null, exec is invoked
      // directly with the callee cast to LuaClosure; when it is null, RT.callV handles the call.
      b.aload(F).invokestatic(CD_KJit, "of",
              MethodTypeDesc.of(CD_Compiled, CD_Object))
          .dup().astore(CC).ifnull(callJava);
      // On the array path exec gets the array length as the count, nulls for the inline slots, and
      // the array.
      b.aload(CC).aload(T).aload(F).checkcast(CD_Cl)
          .aload(R).aload(ARR).arraylength().aconst_null().aconst_null().aconst_null().aconst_null().aload(ARR)
          .invokevirtual(CD_Compiled, "exec", EXEC)
          .istore(N).goto_(joinCall);
      b.labelBinding(callJava);
      b.aload(T).aload(THIS).aload(CL).loadConstant(pc)
          .aload(R).aload(F).aload(ARR).aload(ARR).arraylength()
          .invokestatic(CD_RT, "callV", CALLV)
          .istore(N);
    } else {
      // Fixed 0..4 args in registers
      b.aload(F).invokestatic(CD_KJit, "of",
              MethodTypeDesc.of(CD_Compiled, CD_Object))
          .dup().astore(CC).ifnull(callJava);
      b.aload(CC).aload(T).aload(F).checkcast(CD_Cl)
          .aload(R).loadConstant(nargs);
      // Pads the inline slots to four with null, so a one-argument call passes R[A+1], null, null,
      // null.
      for (int k = 0; k < 4; k++) {
        if (k < nargs) load(b, a + 1 + k);
        else b.aconst_null();
      }
      b.aconst_null() // arr
          .invokevirtual(CD_Compiled, "exec", EXEC)
          .istore(N).goto_(joinCall);
      b.labelBinding(callJava);
      b.aload(T).aload(THIS).aload(CL).loadConstant(pc)
          .aload(R).aload(F).loadConstant(nargs);
      for (int k = 0; k < 4; k++) {
        if (k < nargs) load(b, a + 1 + k);
        else b.aconst_null();
      }
      b.invokestatic(CD_RT, "callK", CALLK)
          .istore(N);
    }
    // Both branches leave the result count in N and the values in R.
    b.labelBinding(joinCall);
    // A tail call returns RT.ret's count straight away, so nothing else is emitted for this
    // instruction.
    if (tail) {
      // return RT.ret(out, results, n)
      b.aload(OUT).aload(R).getfield(CD_Res, "v", CD_OA).iload(N)
          .invokestatic(CD_RT, "ret",
              MethodTypeDesc.of(CD_int, CD_Res, CD_OA, CD_int)).ireturn();
      return;
    }
    if (cc != 0) {
      // Copies C-1 results; mutation 2 is consulted only at sites with at least one result, and it
      // skips storing the first.
      boolean mutDrop = cc >= 2 && mut(2, pc);
      for (int k = 0; k < cc - 1; k++) {
        if (k == 0 && mutDrop) continue;
        // Each result is fetched with RT.res(R, N, k).
        b.aload(R).iload(N).loadConstant(k).invokestatic(CD_RT, "res",
            MethodTypeDesc.of(CD_Object, CD_Res, CD_int, CD_int));
        store(b, a + k);
      }
    } else {
      // copy results out and set top
      b.aload(R).getfield(CD_Res, "v", CD_OA).iload(N)
          .invokestatic(CD_RT, "copy",
              MethodTypeDesc.of(CD_OA, CD_OA, CD_int)).astore(OV);
      // ON gets the count, so the consumer that follows sees how many open results RT.copy placed
      // in OV.
      b.iload(N).istore(ON);
    }
  }

  void emitReturn(CodeBuilder b, int pc, int a, int bb) {
    if (bb == 0) {
      // Fixed values run from A up to the open base; RT.retV combines them with OV/ON into OUT.
      // A=1 with base 3 copies two registers.
      int n = openBase[pc] - a;
      b.aload(OUT).loadConstant(n).anewarray(CD_Object);
      for (int r = 0; r < n; r++) {
        b.dup().loadConstant(r);
        load(b, a + r);
        b.aastore();
      }
      b.aload(OV).iload(ON).invokestatic(CD_RT, "retV",
          MethodTypeDesc.of(CD_int, CD_Res, CD_OA, CD_OA, CD_int)).ireturn();
      return;
    }
    int n = bb - 1;
    // B == 1 returns no values and leaves OUT untouched.
    if (n == 0) {
      b.iconst_0().ireturn();
      return;
    }
    if (n <= 8) {
      // Write directly to the returned `v` array from Res.
      b.aload(OUT).getfield(CD_Res, "v", CD_OA).astore(ARR);
      for (int k = 0; k < n; k++) {
        b.aload(ARR).loadConstant(k);
        load(b, a + k);
        b.aastore();
      }
      b.loadConstant(n).ireturn();
    } else {
      // More than eight values are packed into a new array and handed to RT.ret with their count.
      b.aload(OUT).loadConstant(n).anewarray(CD_Object);
      for (int r = 0; r < n; r++) {
        b.dup().loadConstant(r);
        load(b, a + r);
        b.aastore();
      }
      b.loadConstant(n).invokestatic(CD_RT, "ret",
          MethodTypeDesc.of(CD_int, CD_Res, CD_OA, CD_int)).ireturn();
    }
  }
}
