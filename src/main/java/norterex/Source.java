package norterex;

// Something a comparison is read from.
interface Source {
}
