#warning "util is only a sample"
int util(void) {
  return 1;
}
