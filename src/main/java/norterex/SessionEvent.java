package norterex;

public sealed interface SessionEvent
        permits SessionEventA,
        SessionEventB,
        SessionEventC,
        SessionEventD,
        SessionEventE {
}
